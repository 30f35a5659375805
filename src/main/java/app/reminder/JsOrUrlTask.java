/*
 * Runs one of two actions that share one target slot and one payload slot, so the expected types
 * depend on the mode. Mode 0 needs a MainActivity and a String script. Any other mode needs a
 * JsBridge and a Uri. A mismatched pairing throws ClassCastException when the task runs.
 */
package app.reminder;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.welmetor.study.MainActivity;

public final class JsOrUrlTask implements Runnable {
    // 0: evaluate a script in the activity's WebView, otherwise: open a URL in a browser
    public final int mode;
    public final Comparable payload;
    public final Object target;

    public JsOrUrlTask(Object target, Comparable payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                String script = (String) this.payload;
                WebView webView = mainActivity.webView;
                // With no WebView the script is dropped without a trace, not queued for later.
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                    return;
                }
                return;
            }
            default: {
                JsBridge jsBridge = (JsBridge) target;
                Uri uri = (Uri) this.payload;
                try {
                    // When no app can handle the browsable VIEW intent, startActivity throws. The
                    // catch then asks the page to show a toast instead.
                    jsBridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
                    return;
                } catch (Exception e) {
                    MainActivity mainActivity = jsBridge.activity;
                    mainActivity.runJs("window.mrtToast&&window.mrtToast('No browser found')");
                    return;
                }
            }
        }
    }
}
