/*
 * Renders the learner's streak, acorns, daily minutes and goal into home-screen widgets, and wires
 * taps on the widget to app actions. Each system update or resize calls updateWidgets, which loads
 * the progress state once and then builds a RemoteViews for every widget id. The layout is chosen
 * in one of three ways: a forced layout, a map of size buckets, or a bucket picked from the
 * widget's reported size. If building fails, the code falls back to the base layout. A full update
 * also reschedules reminders.
 */
package com.welmetor.study;

import app.reminder.ProgressState;
import app.reminder.StreakUtils;
import app.reminder.WidgetViews;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.HashMap;

/** One base streak/progress widget; the 5 providers vary only in layout.
 *
 *  With no fixed layout, API 31+ gets every size packed into a single
 *  multi-size RemoteViews; older APIs pick a layout from the widget options.
 *  Providers with a fixed layout always use it. */
public class StudyWidget extends AppWidgetProvider {
    /**
     * Seven day cells for the tall layout; index 6 is treated as today, so the progress arrays
     * must hold at least seven entries.
     */
    public static final int[] dayViewIds = {
            R.id.widget_d0, R.id.widget_d1, R.id.widget_d2, R.id.widget_d3,
            R.id.widget_d4, R.id.widget_d5, R.id.widget_d6 };

    // Provider classes, one per widget size.
    public static final Class<?>[] widgetClasses = {
            StudyWidget.class, StudyWidget2x1.class, StudyWidget2x2.class,
            StudyWidget4x1.class, StudyWidget4x3.class };
    /**
     * Parallel to sizeBuckets: entry i is the layout for bucket i, so both arrays must keep the
     * same length and order.
     */
    public static final int[] layoutIds = {
            R.layout.widget_tiny, R.layout.widget_row, R.layout.widget_small,
            R.layout.study_widget, R.layout.study_widget_tall };
    // {width, height} in dp for the layout at the same index, smallest -> largest.
    public static final float[][] sizeBuckets = {
            {100, 40}, {230, 40}, {100, 100}, {230, 100}, {230, 190} };

    /**
     * Subclasses override this with a fixed layout; the base provider returns 0 and so sizes its
     * layout per widget.
     */
    public int getLayoutId() { return 0; } // 0 = pick the layout by widget size.

    /**
     * Final, so subclasses can change only the layout; reminders are rescheduled after every full
     * update.
     */
    @Override public final void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        updateWidgets(context, mgr, appWidgetIds, getLayoutId());
        StreakUtils.scheduleReminders(context);
    }

    /**
     * A resize can cross a bucket boundary, so only the changed widget is redrawn with a freshly
     * chosen layout.
     */
    @Override public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr,
            int appWidgetId, Bundle newOptions) {
        updateWidgets(context, mgr, new int[]{ appWidgetId }, getLayoutId());
    }

    /**
     * A nonzero forceLayout skips all size logic; a failure for one id does not stop the loop for
     * the others.
     */
    public static void updateWidgets(Context context, AppWidgetManager mgr, int[] appWidgetIds, int forceLayout) {
        // Loaded once and shared by every widget id and every layout built in this call.
        ProgressState s = StreakUtils.loadProgress(context);
        for (int appWidgetId : appWidgetIds) {
            try {
                if (forceLayout != 0) {
                    mgr.updateAppWidget(appWidgetId, buildViews(context, s, forceLayout));
                } else if (Build.VERSION.SDK_INT >= 31) {
                    // Each bucket size maps to its layout, so the system can switch layouts on
                    // resize without calling back.
                    HashMap<SizeF, RemoteViews> map = new HashMap<SizeF, RemoteViews>();
                    for (int i = 0; i < sizeBuckets.length; i++) {
                        map.put(new SizeF(sizeBuckets[i][0], sizeBuckets[i][1]),
                                buildViews(context, s, layoutIds[i]));
                    }
                    mgr.updateAppWidget(appWidgetId, WidgetViews.createRemoteViews(map));
                } else {
                    // A missing options bundle falls back to 250x110 dp.
                    Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
                    int w = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
                    int h = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110) : 110;
                    int layoutId = layoutIds[0]; // smallest when no bucket fits
                    // The last bucket that fits wins, not the largest by area. For example,
                    // 250x110 fits buckets 0 to 3 but not 190 high, so it gets study_widget;
                    // 150x120 fails the 230 width and lands on widget_small.
                    for (int i = 0; i < sizeBuckets.length; i++) {
                        if (w >= sizeBuckets[i][0] && h >= sizeBuckets[i][1]) {
                            layoutId = layoutIds[i];
                        }
                    }
                    mgr.updateAppWidget(appWidgetId, buildViews(context, s, layoutId));
                }
            } catch (Exception e) {
                // Fall back to the base layout.
                try { mgr.updateAppWidget(appWidgetId, buildViews(context, s, R.layout.study_widget)); }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Unknown or null moods fall through to the happy mascot.
     */
    public static int mascotForMood(String mood) {
        if ("cheer".equals(mood)) return R.drawable.mascot_cheer;
        if ("sleep".equals(mood)) return R.drawable.mascot_sleep;
        if ("sad".equals(mood)) return R.drawable.mascot_sad;
        return R.drawable.mascot_happy;
    }

    public static RemoteViews buildViews(Context context, ProgressState s, int layoutId) {
        boolean tall = (layoutId == R.layout.study_widget_tall);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        views.setImageViewResource(R.id.widget_mascot, mascotForMood(StreakUtils.squirrelMood(s)));
        views.setTextViewText(R.id.widget_streak, "🍁 " + s.streak + "-day streak");
        views.setTextViewText(R.id.widget_xp, "🌰 " + s.acorns);
        // Compact layouts show only the minutes; the others add the rest of the line.
        String label = (layoutId == R.layout.widget_tiny || layoutId == R.layout.widget_small)
                ? " min" : " min today · " + s.level;
        views.setTextViewText(R.id.widget_minutes,
                Math.min(s.minutesToday, 999) + " / " + s.goalMinutes + label);
        // Progress is clamped to the goal, so passing the goal shows a full bar and never
        // overflows it.
        views.setProgressBar(R.id.widget_progress, s.goalMinutes, Math.min(s.goalMinutes, s.minutesToday), false);

        // Root and mascot share the "home" action with the same number 20; each other action gets
        // its own number.
        views.setOnClickPendingIntent(R.id.widget_root, StreakUtils.buildActionIntent(context, "home", 20));
        views.setOnClickPendingIntent(R.id.widget_mascot, StreakUtils.buildActionIntent(context, "home", 20));
        views.setOnClickPendingIntent(R.id.widget_continue, StreakUtils.buildActionIntent(context, "continue", 21));
        views.setOnClickPendingIntent(R.id.widget_review, StreakUtils.buildActionIntent(context, "review", 22));
        views.setOnClickPendingIntent(R.id.widget_speak, StreakUtils.buildActionIntent(context, "speak", 23));

        if (tall) {
            views.setTextViewText(R.id.widget_next, "Next  ›  " + s.nextLesson);
            for (int i = 0; i < dayViewIds.length; i++) {
                boolean today = (i == 6);
                views.setTextViewText(dayViewIds[i], s.dayLabels[i]);
                // Background priority: done beats repaired, repaired beats today, and today beats
                // off.
                views.setInt(dayViewIds[i], "setBackgroundResource",
                        s.weekDone[i] ? R.drawable.widget_day_on
                                : s.repairDays[i] ? R.drawable.widget_day_repaired
                                : today ? R.drawable.widget_day_today : R.drawable.widget_day_off);
                // Text is white on done or repaired days, an accent colour on today, and grey
                // otherwise.
                views.setTextColor(dayViewIds[i],
                        s.weekDone[i] || s.repairDays[i] ? 0xFFFFFFFF
                                : today ? 0xFFB85A22 : 0xFF9A8F84);
            }
            String msg = "Keep going — a few more minutes!";
            // The goal check comes first, so with a zero goal and zero minutes the "goal reached"
            // message is shown.
            if (s.minutesToday >= s.goalMinutes) msg = "Daily goal reached — well done! 🎉";
            else if (s.minutesToday == 0) msg = "Your squirrel is waiting for you \ud83d\udc3f\ufe0f";
            views.setTextViewText(R.id.widget_message, msg);
        }
        return views;
    }
}
