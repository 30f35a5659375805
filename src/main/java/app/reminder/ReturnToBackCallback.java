/*
 * Receives the page's JSON-encoded answer to a back press. Only the literal string true keeps the
 * app in front. A false, a null or any other value moves the task to the background.
 */
package app.reminder;

import android.webkit.ValueCallback;

import com.welmetor.study.MainActivity;

public final class ReturnToBackCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ReturnToBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        // The page did not handle the back press, so leave the app
        if (!"true".equals(value)) {
            this.activity.moveTaskToBack(true);
        }
    }
}
