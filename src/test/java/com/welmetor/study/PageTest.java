/*
 * Checks the paths between MainActivity and the page: export and import through the document
 * picker, hand-over of tapped actions, back handling and permission results. Each test starts the
 * activity with the intent that StreakUtils.buildActionIntent wraps for action "continue", so an
 * action is already pending at launch.
 */
package com.welmetor.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.reminder.JsBridge;
import app.reminder.StreakUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * A small state that saveState accepts: version 3 with empty completed and days. The version 1
     * document used later is refused.
     */
    static final String STATE = "{\"version\":3,\"completed\":[],\"days\":{}}";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    JsBridge bridge;

    @Before public void start() {
        // buildActionIntent returns a PendingIntent. getSavedIntent unwraps the Intent it would
        // start, so the activity launches as a widget tap would.
        Intent open = shadowOf(StreakUtils.buildActionIntent(RuntimeEnvironment.getApplication(), "continue", 41)).getSavedIntent();
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        activity = controller.get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Runs a page call that opens a document picker, and answers it with the file. */
    String pick(Runnable call, File file) {
        call.run();
        ShadowLooper.idleMainLooper();
        // The picker started by the page call is answered with RESULT_OK and a file URI. This runs
        // onActivityResult with the picker's request code, 51 for export or 52 for import.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return lastScript();
    }

    @Test public void exportWritesTheSavedStateToTheChosenDocument() throws Exception {
        bridge.saveState(STATE);
        File file = new File(activity.getCacheDir(), "export.json");
        assertEquals("window.mrtExportDone&&window.mrtExportDone(true)", pick(bridge::exportProgress, file));
        // The document holds exactly the saved string, byte for byte in UTF-8.
        assertEquals(STATE, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void importTakesOnlyAValidState() throws Exception {
        File file = new File(activity.getCacheDir(), "import.json");
        Files.write(file.toPath(), STATE.getBytes(StandardCharsets.UTF_8));
        assertEquals("window.mrtImportDone&&window.mrtImportDone(true)", pick(bridge::importProgress, file));
        assertEquals(STATE, bridge.loadState());
        Files.write(file.toPath(), "{\"version\":1}".getBytes(StandardCharsets.UTF_8));
        // A refused import reports false and keeps the earlier state.
        assertEquals("window.mrtImportDone&&window.mrtImportDone(false)", pick(bridge::importProgress, file));
        assertEquals(STATE, bridge.loadState());
    }

    @Test public void tappedActionIsHandedOverOnce() {
        // takeAction hands each pending action over once, and the next call gives an empty string.
        assertEquals("continue", bridge.takeAction());
        // A new intent runs onNewIntent and keepAction. keepAction both stores "speak" and tells
        // the page that an action waits.
        controller.newIntent(shadowOf(StreakUtils.buildActionIntent(activity, "speak", 23)).getSavedIntent());
        assertEquals("window.mrtActionWaiting&&window.mrtActionWaiting()", lastScript());
        assertEquals("speak", bridge.takeAction());
        assertEquals("", bridge.takeAction());
    }

    @Test public void backStaysOnlyWhenThePageSaysTrue() {
        activity.onBackPressed();
        assertEquals("window.mrtBack&&window.mrtBack()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // ReturnToBackCallback keeps the activity in front for "true" and moves the task to the
        // back for "false".
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void permissionResultsRefreshAndStartRecording() {
        // A state with one completed lesson is saved before the refresh, and the refresh then
        // posts notification 33.
        bridge.saveState(STATE.replace("[]", "[\"a\"]"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Request code 41 with notifications allowed posts refreshTask to the main handler.
        activity.onRequestPermissionsResult(41, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(33));

        // For code 42 a denial reports a stopped recording with false. A grant runs
        // ActivityActionTask(bridge, 3), which starts the recorder and reports the start.
        activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.mrtRecStopped&&window.mrtRecStopped(false)", lastScript());
        activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.mrtRecStarted&&window.mrtRecStarted()", lastScript());
        assertNotNull(activity.recorder);
    }
}
