/*
 * Checks how saved learning state turns into widget, notification and alarm output. The tests
 * cover saveState validation and its delayed refresh, widget layouts and size buckets, the ongoing
 * notification, reminder and midnight alarms, settings, and the streak, acorn, goal and mood rules
 * of StreakUtils. State strings are built around TODAY, so in the day arrays today is last and
 * yesterday is just before it. Checks go through the bridge and then idle the main looper so that
 * posted refreshes have run.
 */
package com.welmetor.study;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.reminder.JsBridge;
import app.reminder.ProgressState;
import app.reminder.StreakUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    static final LocalDate TODAY = LocalDate.now();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    MainActivity activity;
    JsBridge bridge;

    /** Practised today (10 of 20 minutes) and two days ago; yesterday repaired. */
    static final String STATE = "{\"version\":2,\"completed\":[\"a\"],\"xp\":50,\"level\":\"B1\","
            + "\"streakRepairs\":{\"" + TODAY.minusDays(1) + "\":20},\"summary\":{\"goal\":20,\"next\":\"Lesson 5\"},"
            + "\"days\":{\"" + TODAY + "\":{\"minutes\":10},\"" + TODAY.minusDays(2) + "\":{\"ids\":[\"x\"]}}}";

    @Before public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * Idles 1200 ms because the refresh after a save is delayed, and 1100 ms is not yet enough.
     */
    void save(String state) {
        assertTrue(bridge.saveState(state));
        ShadowLooper.idleMainLooper(1200, MILLISECONDS);
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test public void saveKeepsValidStateRefusesBadStateAndRefreshesAfterDelay() {
        // A widget created before any save draws a 0-day streak and still shows it at 1100 ms. By
        // 1200 ms the delayed refresh shows 3 days.
        int id = widgets.createWidget(StudyWidget4x1.class, R.layout.widget_row);
        assertTrue(bridge.saveState(STATE));
        // Each bad state is refused and leaves STATE in place: a version too high, days as an
        // array, no completed list, and text that is not JSON.
        for (String bad : new String[]{"{\"version\":10,\"completed\":[],\"days\":{}}",
                "{\"version\":2,\"completed\":[],\"days\":[]}", "{\"version\":2,\"days\":{}}", "not json"}) {
            assertFalse(bad, bridge.saveState(bad));
        }
        assertEquals(STATE, bridge.loadState());
        ShadowLooper.idleMainLooper(1100, MILLISECONDS);
        assertEquals("🍁 0-day streak", text(widgets.getViewFor(id), R.id.widget_streak));
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        // The three days are today with minutes, yesterday repaired, and two days ago with lesson
        // ids.
        assertEquals("🍁 3-day streak", text(widgets.getViewFor(id), R.id.widget_streak));
    }

    @Test public void widgetsDrawProgressDaysAndOpenTheApp() {
        save(STATE);
        int small = widgets.createWidget(StudyWidget2x2.class, R.layout.widget_small);
        int tall = widgets.createWidget(StudyWidget4x3.class, R.layout.study_widget_tall);
        View v = widgets.getViewFor(small);
        // Acorns are xp less repair costs: 50 − 20 = 30.
        assertEquals("🌰 30", text(v, R.id.widget_xp));
        assertEquals("10 / 20 min", text(v, R.id.widget_minutes));
        v = widgets.getViewFor(tall);
        assertEquals("10 / 20 min today · B1", text(v, R.id.widget_minutes));
        assertEquals("Next  ›  Lesson 5", text(v, R.id.widget_next));
        assertEquals("Keep going — a few more minutes!", text(v, R.id.widget_message));
        // Cells run from six days ago to today: off for four days, then on two days ago, repaired
        // yesterday, and on today.
        int[] cells = {R.drawable.widget_day_off, R.drawable.widget_day_off, R.drawable.widget_day_off,
                R.drawable.widget_day_off, R.drawable.widget_day_on, R.drawable.widget_day_repaired, R.drawable.widget_day_on};
        for (int i = 0; i < 7; i++) {
            TextView cell = v.findViewById(StudyWidget.dayViewIds[i]);
            assertEquals(cells[i], shadowOf(cell.getBackground()).getCreatedFromResId());
        }
        // With 10 of 20 minutes done the mood is happy, so the happy mascot is drawn.
        assertEquals(R.drawable.mascot_happy, shadowOf(((ImageView) v.findViewById(R.id.widget_mascot))
                .getDrawable()).getCreatedFromResId());
        // The review button opens MainActivity with mrt_action "review", the extra that keepAction
        // reads.
        v.findViewById(R.id.widget_review).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("review", opened.getStringExtra("mrt_action"));
    }

    @Test public void sizeBucketPicksTheLargestLayoutThatFits() {
        // API 31+ hands one multi-size RemoteViews over; a host with no size applies its smallest.
        int multi = widgets.createWidget(StudyWidget.class, R.layout.study_widget);
        assertEquals(R.layout.widget_tiny, widgets.getViewFor(multi).getTag(com.android.internal.R.id.widget_frame));
        // Setting SDK 30 makes the widget choose a single layout from the host's size options. The
        // finally block sets the field back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            int id = widgets.createWidget(StudyWidget.class, R.layout.study_widget);
            // Pairs of minimum width and maximum height: 250×110 gets the full layout, 240×60 the
            // row, 100×100 the small, 240×200 the tall and 50×30 the tiny one.
            int[][] sizes = {{250, 110}, {240, 60}, {100, 100}, {240, 200}, {50, 30}};
            int[] expected = {R.layout.study_widget, R.layout.widget_row, R.layout.widget_small,
                    R.layout.study_widget_tall, R.layout.widget_tiny};
            for (int i = 0; i < sizes.length; i++) {
                Bundle size = new Bundle();
                size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes[i][0]);
                size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, sizes[i][1]);
                AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
                assertEquals(expected[i], widgets.getViewFor(id).getTag(com.android.internal.R.id.widget_frame));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test public void ongoingNotificationShowsProgressAndGoesWhenOff() {
        save(STATE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.setOngoing(true);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(notifications).getNotification(33);
        // The title joins the streak with today's minutes. The big text gives the next lesson,
        // then the week oldest first as ○ off, ● practised and ◆ repaired.
        assertEquals("🍁 3-day streak  ·  10/20 min today", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Next: Lesson 5\n○  ○  ○  ○  ●  ◆  ●", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(3, n.actions.length);
        bridge.setOngoing(false);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(33));
    }

    /**
     * Finds a scheduled alarm by the action of the intent inside its PendingIntent, or returns
     * null.
     */
    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    LocalDateTime fire(String action) throws Exception {
        ScheduledAlarm a = alarm("com.welmetor.study." + action);
        // Cancelling first means an alarm found after the broadcast was armed anew by
        // ReminderReceiver. The old trigger time is returned for checks.
        app.getSystemService(AlarmManager.class).cancel(a.operation);
        a.operation.send();
        ShadowLooper.idleMainLooper();
        assertNotNull("re-armed", alarm("com.welmetor.study." + action));
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(a.getTriggerAtMs()), ZoneId.systemDefault());
    }

    @Test public void reminderAlarmsRemindOnlyWithoutPracticeAndRearm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The out-of-range 25:70 is stored as 23:59, and the alarm fires then.
        bridge.setReminder(true, 25, 70);
        assertEquals(23 * 60 + 59, StreakUtils.getReminderPrefs(app).getInt("hour", 0) * 60
                + StreakUtils.getReminderPrefs(app).getInt("minute", 0));
        assertEquals("23:59", fire("REMIND").toLocalTime().toString());
        // No practice is saved yet, so REMIND posts the reminder as notification 32. Switching the
        // reminder off then cancels both that notification and the alarm.
        assertNotNull(shadowOf(notifications).getNotification(32));
        bridge.setReminder(false, 20, 0);
        assertNull(shadowOf(notifications).getNotification(32));
        assertNull(alarm("com.welmetor.study.REMIND"));

        bridge.setReminder(true, 20, 0);
        save(STATE);
        // With today's 10 minutes saved, REMIND finds practicedToday and posts nothing.
        fire("REMIND");
        assertNull(shadowOf(notifications).getNotification(32));
        notifications.cancelAll();
        // MIDNIGHT fires at 00:01 of the next day, and its refresh posts notification 33 again
        // after cancelAll.
        assertEquals(TODAY.plusDays(1).atTime(0, 1), fire("MIDNIGHT"));
        assertNotNull(shadowOf(notifications).getNotification(33));

        // testReminder posts 32 even with practice today, but only while notifications are
        // allowed.
        assertTrue(bridge.testReminder());
        assertNotNull(shadowOf(notifications).getNotification(32));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(bridge.testReminder());
    }

    @Test public void notificationPermissionIsAskedAndSettingsOpen() {
        bridge.requestNotifications();
        bridge.openNotificationSettings();
        ShadowLooper.idleMainLooper();
        assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test public void settingsListEveryValue() {
        // These are the defaults apart from the sound switch just turned off. No permission is
        // granted here, so both notification flags are false.
        bridge.setSound(false);
        assertEquals("{\"reminder\":false,\"hour\":20,\"minute\":0,\"ongoing\":true,\"sound\":false,"
                + "\"notifPermission\":false,\"reminderAllowed\":false,\"tts\":false,\"version\":\"1.10.8\","
                + "\"server\":\"main\"}", bridge.getSettings());
    }

    static JSONObject days(String... dates) throws Exception {
        JSONObject days = new JSONObject();
        for (String d : dates) days.put(d, new JSONObject().put("minutes", 5));
        return days;
    }

    /**
     * Practice on days one, two and four, with day three repaired, gives 4 on day four and 1
     * without the repair. It is still 4 on day nine and falls to 0 on day ten, once days five to
     * nine have all gone by without practice.
     */
    @Test public void streakEndsAtFiveMissedDaysAndBridgesRepairs() throws Exception {
        JSONObject days = days("2026-03-01", "2026-03-02", "2026-03-04");
        JSONObject repair = new JSONObject().put("2026-03-03", 20);
        assertEquals(4, StreakUtils.streakDays(days, repair, LocalDate.parse("2026-03-04")));
        assertEquals(1, StreakUtils.streakDays(days, null, LocalDate.parse("2026-03-04")));
        assertEquals(4, StreakUtils.streakDays(days, repair, LocalDate.parse("2026-03-09")));
        assertEquals(0, StreakUtils.streakDays(days, repair, LocalDate.parse("2026-03-10")));
        JSONObject repairs = new JSONObject();
        // Five repaired days between practice days 20 and 26 do not join them, so the streak is 1.
        // With day 21 practised, only four repair-only days remain and days 21 to 26 count as 6.
        for (int d = 21; d <= 25; d++) repairs.put("2026-02-" + d, 20);
        assertEquals(1, StreakUtils.streakDays(days("2026-02-20", "2026-02-26"), repairs, LocalDate.parse("2026-02-26")));
        assertEquals(6, StreakUtils.streakDays(days("2026-02-21", "2026-02-26"), repairs, LocalDate.parse("2026-02-26")));
    }

    @Test public void progressHidesRepairXpClampsGoalAndFlagsTheWeek() {
        bridge.saveState("{\"version\":2,\"completed\":[],\"xp\":130,\"summary\":{\"goal\":90},\"streakRepairs\":{\""
                + TODAY.minusDays(1) + "\":20,\"" + TODAY.minusDays(2) + "\":20,\"" + TODAY.minusDays(3) + "\":10},"
                + "\"days\":{\"" + TODAY.minusDays(2) + "\":{\"ids\":[\"x\"]},\"" + TODAY + "\":{\"secs\":30}}}");
        ProgressState s = StreakUtils.loadProgress(app);
        // 130 xp less repairs of 20, 20 and 10 leaves 90 acorns. A goal of 90 is cut to 60, and
        // below, a goal of 2 is raised to 5.
        assertEquals(90, s.acorns);
        assertEquals(60, s.goalMinutes);
        // Thirty seconds today counts as practice, yet today's weekDone cell stays false. Two days
        // ago counts as done through its ids.
        assertTrue(s.practicedToday);
        assertArrayEquals(new boolean[]{false, false, false, false, true, false, false}, s.weekDone);
        // Only yesterday is flagged as repaired. Two days ago shows as practised instead, and the
        // repair of 10 three days ago is not flagged.
        assertArrayEquals(new boolean[]{false, false, false, false, false, true, false}, s.repairDays);
        bridge.saveState("{\"version\":2,\"completed\":[],\"summary\":{\"goal\":2},\"days\":{}}");
        assertEquals(5, StreakUtils.loadProgress(app).goalMinutes);
    }

    @Test public void moodFollowsTodaysMinutes() {
        ProgressState s = new ProgressState();
        s.goalMinutes = 15;
        s.minutesToday = 15;
        // With the 15-minute goal met the mood is cheer, part way it is happy, and at zero minutes
        // it is sleep.
        assertEquals("cheer", StreakUtils.squirrelMood(s));
        s.minutesToday = 5;
        assertEquals("happy", StreakUtils.squirrelMood(s));
        s.minutesToday = 0;
        assertEquals("sleep", StreakUtils.squirrelMood(s));
    }
}
