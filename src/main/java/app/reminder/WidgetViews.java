package app.reminder;

import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.HashMap;

public abstract class WidgetViews {
    // Builds size-responsive RemoteViews from a size-to-layout map.
    public static RemoteViews createRemoteViews(HashMap<SizeF, RemoteViews> viewsBySize) {
        // This needs API 31.
        return new RemoteViews(viewsBySize);
    }
}
