package app.reminder;

import android.widget.RemoteViews;

import java.util.HashMap;

public abstract class WidgetViews {
    // Builds size-responsive RemoteViews from a size-to-layout map.
    public static RemoteViews createRemoteViews(HashMap params) {
        // The map's keys are SizeF and its values RemoteViews. This needs API 31.
        return new RemoteViews(params);
    }
}
