/*
 * Turns the app's saved learning-state JSON into a ProgressState (streak, today's minutes, goal,
 * acorns, week view) and pushes it to the home-screen widgets and an ongoing progress
 * notification. It also arms the daily reminder and a just-after-midnight alarm and posts the
 * reminder notification. Notification posting goes through notificationsAllowed or
 * practiceChannelEnabled, and creates channels first. loadProgress reads the file through
 * readLearningState under fileLock, counts the streak with streakDays, and treats a day as
 * repaired when its entry in the repairs object equals STREAK_REPAIR_XP. Settings live in two
 * SharedPreferences files, one for the account and one for reminders.
 */
package app.reminder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AtomicFile;

import com.welmetor.study.MainActivity;
import com.welmetor.study.R;
import com.welmetor.study.ReminderReceiver;
import com.welmetor.study.StudyWidget;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class StreakUtils {
    private static final String CH_REMINDER = "practice";
    private static final String CH_ONGOING = "progress";
    private static final String FILE_STATE = "learning-state.json";
    /**
     * A repair counts only when a day's value in the repairs object equals this exactly;
     * loadProgress also subtracts this much XP per repair from the acorn total.
     */
    private static final int STREAK_REPAIR_XP = 20;
    /**
     * Number of missed days in a row that ends a streak; a gap of four missed days can still be
     * bridged.
     */
    private static final int STREAK_REPAIR_DAYS = 5;
    private static final int COLOR_BRAND = 0xFFE07B39;
    private static final int NOTIF_REMINDER = 32;
    private static final int NOTIF_ONGOING = 33;

    /**
     * A day counts as active if its entry has a non-empty "ids" array or a positive "minutes"
     * value; a missing or non-object entry counts as inactive.
     */
    public static boolean hasActivityOn(JSONObject days, LocalDate d) {
        JSONObject e = days.optJSONObject(d.toString());
        if (e == null) return false;
        JSONArray ids = e.optJSONArray("ids");
        return (ids != null && ids.length() > 0) || e.optInt("minutes", 0) > 0;
    }

    /**
     * Same test as hasActivityOn, keyed by the raw string, so it also works for keys that are not
     * valid dates.
     */
    public static boolean hasActivityForKey(JSONObject days, String key) {
        JSONObject e = days.optJSONObject(key);
        if (e == null) return false;
        JSONArray ids = e.optJSONArray("ids");
        return (ids != null && ids.length() > 0) || e.optInt("minutes", 0) > 0;
    }

    public static String getServerUrl(Context context) {
        // A "url" account setting (nothing in the app writes it) points every request elsewhere.
        String url = getAccountPrefs(context).getString("url", "");
        if (!url.isEmpty()) return url;
        // A "server" value of "intl" picks the alternate base address; any other value, or none,
        // uses the default.
        return "intl".equals(getAccountPrefs(context).getString("server", "main"))
                ? "https://en.study-app.example/app/api.php?r="
                : "https://study-app.example/wp-json/study-app/v1";
    }

    public static boolean notificationsAllowed(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // From API 33 on, the POST_NOTIFICATIONS runtime permission must also be granted, not just
        // the app-level switch.
        return nm != null && nm.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean practiceChannelEnabled(Context context) {
        if (!notificationsAllowed(context)) return false;
        NotificationChannel ch = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CH_REMINDER);
        // A channel not yet created (null) counts as enabled; only a user-blocked channel
        // (IMPORTANCE_NONE) turns the reminder off.
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    // Counts consecutive practised (or repaired) days back from the latest active day;
    // a gap of STREAK_REPAIR_DAYS or more missed days ends the streak.
    public static int streakDays(JSONObject days, JSONObject repairDays, LocalDate today) {
        ArrayList<LocalDate> keys = new ArrayList<>();
        for (Iterator<String> it = days.keys(); it.hasNext(); ) {
            try {
                LocalDate d = LocalDate.parse(it.next());
                // Keys that are not ISO dates are skipped by the catch, and future dates are
                // ignored.
                if (!d.isAfter(today) && hasActivityOn(days, d)) keys.add(d);
            } catch (Exception ignored) {
            }
        }
        if (keys.isEmpty()) return 0;
        Collections.sort(keys);

        LocalDate cur = keys.get(keys.size() - 1);
        // If the latest active day is too far back, the streak is already broken. Example: latest
        // day six days before today gives 6 - 1 = 5 missed days, so the result is 0.
        if (ChronoUnit.DAYS.between(cur, today) - 1 >= STREAK_REPAIR_DAYS) return 0;

        int idx = keys.size() - 1;
        // Walks back to the earliest active day of the run whose gaps are all under
        // STREAK_REPAIR_DAYS; the count below never goes past it.
        while (idx > 0) {
            long gap = ChronoUnit.DAYS.between(keys.get(idx - 1), keys.get(idx)) - 1;
            if (gap >= STREAK_REPAIR_DAYS) break;
            idx--;
        }
        int streak = 0;
        // Counts each calendar day backward from the latest active day while it is active or
        // repaired. Example: active on the 1st, 2nd and 4th, a repair on the 3rd, today the 5th,
        // gives 4. Without that repair it stops at the 3rd and gives 1.
        while (!cur.isBefore(keys.get(idx))
                && (hasActivityOn(days, cur) || hasStreakRepair(repairDays, cur))) {
            streak++;
            cur = cur.minusDays(1);
        }
        return streak;
    }

    public static void createNotificationChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel that already exists is allowed, so callers run this before each
        // notification.
        NotificationChannel reminder = new NotificationChannel(CH_REMINDER,
                "Daily practice reminder", NotificationManager.IMPORTANCE_DEFAULT);
        reminder.setDescription("One reminder a day if you haven't practised yet.");
        nm.createNotificationChannel(reminder);
        NotificationChannel ongoing = new NotificationChannel(CH_ONGOING,
                "Progress (always on)", NotificationManager.IMPORTANCE_LOW);
        ongoing.setDescription("Shows your streak and today's goal in the notification bar and lock screen.");
        ongoing.setShowBadge(false);
        ongoing.setSound(null, null);
        ongoing.enableVibration(false);
        ongoing.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ongoing);
    }

    /**
     * Public so other code can hold the same monitor around access to the state file.
     */
    public static final Object fileLock = new Object();

    public static String readLearningState(Context context) {
        synchronized (fileLock) {
            try {
                AtomicFile af = new AtomicFile(new File(context.getFilesDir(), FILE_STATE));
                // AtomicFile reads whichever complete version was last committed. A missing file
                // or any read or decode failure gives "", which loadProgress treats as no saved
                // state.
                return new String(af.readFully(), StandardCharsets.UTF_8);
            } catch (FileNotFoundException e) {
                return "";
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static void signOut(Context context) {
        // apply() writes in the background, so the token may still be on disk briefly after this
        // returns.
        getAccountPrefs(context).edit().remove("token").apply();
        // Only the signed-in marker is cleared; the daily reminder setting stays.
        getReminderPrefs(context).edit().putBoolean("account", false).apply();
    }

    // Picks the squirrel's mood from today's progress.
    public static String squirrelMood(ProgressState s) {
        int minutes = s.minutesToday;
        // Reaching the goal wins over everything else, even when the goal equals minutes of zero.
        if (minutes >= s.goalMinutes) {
            return "cheer";
        }
        if (minutes == 0) {
            // Uses the device's local hour: with nothing practised, after 18:00 and with a streak
            // at stake the mood is "sad", otherwise "sleep".
            return LocalTime.now().getHour() >= 18 && s.streak > 0 ? "sad" : "sleep";
        }
        return "happy";
    }

    public static PendingIntent buildActionIntent(Context context, String action, int requestCode) {
        // Each action gets its own intent action string so PendingIntents for different actions
        // stay distinct. The handler reads the action from the "mrt_action" extra.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("com.welmetor.study.OPEN_".concat(action))
                .putExtra("mrt_action", action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping stale ones.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static SharedPreferences getAccountPrefs(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getReminderPrefs(Context context) {
        return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    // Redraws every placed home-screen widget, then the ongoing progress notification.
    public static void refreshAll(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            if (mgr != null) {
                Class<?>[] classes = StudyWidget.widgetClasses;
                for (int i = 0; i < 5; i++) {
                    Class<?> cls = classes[i];
                    // Each widget class has its own try, so one failing class does not stop the
                    // rest. The class is instantiated by reflection only to read its layout id.
                    try {
                        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, cls));
                        if (ids != null && ids.length != 0) {
                            StudyWidget.updateWidgets(context, mgr, ids,
                                    ((StudyWidget) cls.getDeclaredConstructor().newInstance()).getLayoutId());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            if (mgr != null) {
                Class<?>[] classes = StudyWidget.widgetClasses;
                for (int i = 0; i < 3; i++) {
                    Class<?> cls = classes[i];
                    try {
                        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, cls));
                        if (ids != null && ids.length != 0) {
                            StudyWidget.updateWidgets(context, mgr, ids,
                                    ((StudyWidget) cls.getDeclaredConstructor().newInstance()).getLayoutId());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Kept apart from the widget updates, so a widget failure cannot stop the notification
        // refresh, nor the reverse.
        try {
            updateOngoingNotification(context);
        } catch (Exception ignored) {
        }
    }

    public static void updateOngoingNotification(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        ProgressState s = loadProgress(context);
        // Shown when the "ongoing" setting (on by default) is set, notifications are allowed, and
        // there is either saved progress or a signed-in marker. Otherwise any existing one is
        // cancelled.
        if (getReminderPrefs(context).getBoolean("ongoing", true) && notificationsAllowed(context)
                && (s.active || getReminderPrefs(context).getBoolean("account", false))) {
            createNotificationChannels(context);
            // Minutes are capped at 999 in the title only; the progress bar below caps them at the
            // goal, so it stays full once the goal is reached.
            String title = "🍁 " + s.streak + "-day streak  ·  " + Math.min(s.minutesToday, 999) + "/"
                    + s.goalMinutes + " min today";
            String text = s.minutesToday >= s.goalMinutes
                    ? "Daily goal reached. Great job! 🌰 " + s.acorns + " acorns"
                    : "Next: " + s.nextLesson;
            Notification n = new Notification.Builder(context, CH_ONGOING)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(COLOR_BRAND)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text + "\n" + s.weekDots))
                    .setProgress(s.goalMinutes, Math.min(s.goalMinutes, s.minutesToday), false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setContentIntent(buildActionIntent(context, "continue", 41))
                    .addAction(new Notification.Action.Builder(null, "▶ Continue",
                            buildActionIntent(context, "continue", 42)).build())
                    .addAction(new Notification.Action.Builder(null, "↻ Review",
                            buildActionIntent(context, "review", 43)).build())
                    .addAction(new Notification.Action.Builder(null, "🎤 Speak",
                            buildActionIntent(context, "speak", 44)).build())
                    .build();
            nm.notify(NOTIF_ONGOING, n);
            return;
        }
        nm.cancel(NOTIF_ONGOING);
    }

    public static ProgressState loadProgress(Context context) {
        // These defaults are what callers get when the file is missing or empty. The streak,
        // minutes and acorns then stay 0 and active stays false.
        ProgressState s = new ProgressState();
        s.goalMinutes = 15;
        s.level = "A1";
        s.weekDots = "○ ○ ○ ○ ○ ○ ○";
        s.nextLesson = "Start your first lesson";
        s.weekDone = new boolean[7];
        s.repairDays = new boolean[7];
        s.dayLabels = new String[]{"M", "T", "W", "T", "F", "S", "S"};

        String raw = readLearningState(context);
        if (raw.isEmpty()) return s;
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject days = root.optJSONObject("days");
            if (days == null) days = new JSONObject();

            LocalDate today = LocalDate.now(ZoneId.systemDefault());
            JSONObject todayEntry = days.optJSONObject(today.toString());
            // Negative minutes are clamped to 0.
            s.minutesToday = todayEntry == null ? 0 : Math.max(0, todayEntry.optInt("minutes", 0));
            s.practicedToday = hasActivityForKey(days, today.toString())
                    || (todayEntry != null && todayEntry.optDouble("secs", 0) > 0);
            JSONArray completed = root.optJSONArray("completed");
            s.completedCount = completed == null ? 0 : completed.length();
            int repairXp = 0;
            JSONObject repairs = root.optJSONObject("streakRepairs");
            if (repairs != null) {
                for (Iterator<String> it = repairs.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        // Only canonical ISO date keys whose value is exactly STREAK_REPAIR_XP
                        // count, so "2024-1-5" style keys are ignored. Example: xp 150 with two
                        // repairs gives 150 - 40 = 110 acorns, never below 0.
                        if (LocalDate.parse(key).toString().equals(key) && repairs.optInt(key) == STREAK_REPAIR_XP) {
                            repairXp += STREAK_REPAIR_XP;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            s.acorns = Math.max(0, root.optInt("xp", 0) - repairXp);
            s.level = root.optString("level", "A1");
            s.active = s.completedCount > 0 || days.length() > 0;

            JSONObject summary = root.optJSONObject("summary");
            if (summary != null) {
                // Goal is clamped to 5 to 60 minutes: 3 becomes 5, 90 becomes 60.
                s.goalMinutes = Math.max(5, Math.min(60, summary.optInt("goal", 15)));
                String next = summary.optString("next", "");
                if (!next.isEmpty()) {
                    // Text over 90 characters keeps its first 88 plus an ellipsis, so it is at
                    // most 89 characters long.
                    s.nextLesson = next.length() > 90 ? next.substring(0, 88) + "…" : next;
                }
            }

            // Unlike streakDays, this set uses the string-keyed check and keeps future dates, but
            // only the last seven days are looked up.
            HashSet<LocalDate> practiced = new HashSet<>();
            for (Iterator<String> it = days.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    if (hasActivityForKey(days, key)) practiced.add(LocalDate.parse(key));
                } catch (Exception ignored) {
                }
            }
            s.streak = streakDays(days, repairs, today);
            // Index 0 is six days ago and index 6 is today. A day is flagged as repaired only when
            // it has no activity of its own.
            for (int i = 6; i >= 0; i--) {
                LocalDate d = today.minusDays(i);
                s.weekDone[6 - i] = practiced.contains(d);
                s.repairDays[6 - i] = hasStreakRepair(repairs, d) && !s.weekDone[6 - i];
                s.dayLabels[6 - i] = d.getDayOfWeek().getDisplayName(TextStyle.NARROW, Locale.ENGLISH);
            }

            StringBuilder dots = new StringBuilder();
            // Same seven days as above: ● practised, ◆ repaired, ○ neither, joined by two spaces.
            for (int i = 6; i >= 0; i--) {
                if (dots.length() > 0) dots.append("  ");
                LocalDate d = today.minusDays(i);
                dots.append(practiced.contains(d) ? "●" : hasStreakRepair(repairs, d) ? "◆" : "○");
            }
            s.weekDots = dots.toString();
        } catch (Exception ignored) {
        }
        return s;
    }

    public static boolean hasStreakRepair(JSONObject repairs, LocalDate day) {
        // A null repairs object, a missing date, or any value other than STREAK_REPAIR_XP means no
        // repair.
        return repairs != null && repairs.optInt(day.toString(), 0) == STREAK_REPAIR_XP;
    }

    // Accepts only simple app-relative paths: no traversal, no host or user-info parts.
    public static boolean isSafePath(String path) {
        // Example: "/lesson?id=3" passes. "/a/../b", "lesson" (no leading slash) and anything with
        // a space fail.
        return path != null && path.startsWith("/") && path.length() < 300 && !path.contains("..")
                && !path.contains("//") && !path.contains("@") && path.matches("[A-Za-z0-9/_\\-?=&.%]+");
    }

    // Re-arms the daily reminder (if enabled) and the alarm just after next midnight.
    public static void scheduleReminders(Context context) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) return;
        SharedPreferences prefs = getReminderPrefs(context);
        ZonedDateTime now = ZonedDateTime.now();
        PendingIntent remind = PendingIntent.getBroadcast(context, 31,
                new Intent(context, ReminderReceiver.class).setAction("com.welmetor.study.REMIND"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling before rearming ensures that turning the reminder off leaves no pending
        // alarm, and that a changed time replaces the old one.
        am.cancel(remind);
        if (prefs.getBoolean("enabled", false)) {
            int hour = prefs.getInt("hour", 20);
            int minute = prefs.getInt("minute", 0);
            ZonedDateTime at = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
            // If the chosen time today has passed or is now, it moves to tomorrow. Example: at
            // 21:30 with the default 20:00, it fires tomorrow at 20:00.
            if (!at.isAfter(now)) {
                at = now.toLocalDate().plusDays(1).atTime(hour, minute).atZone(now.getZone());
            }
            // setAndAllowWhileIdle lets the wake-up alarm fire even in Doze, with possible delay.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), remind);
        }
        PendingIntent midnight = PendingIntent.getBroadcast(context, 30,
                new Intent(context, ReminderReceiver.class).setAction("com.welmetor.study.MIDNIGHT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(midnight);
        // Plain RTC does not wake the device; it fires at 00:01 the next day, or at the next wake
        // after that. Request codes 30 and 31 keep it apart from the reminder alarm.
        am.set(AlarmManager.RTC,
                now.toLocalDate().plusDays(1).atStartOfDay(now.getZone()).plusMinutes(1).toInstant().toEpochMilli(),
                midnight);
    }

    public static void showPracticeReminder(Context context) {
        // Checked before creating channels, so a missing channel still counts as enabled here.
        if (!practiceChannelEnabled(context)) return;
        createNotificationChannels(context);
        Notification n = new Notification.Builder(context, CH_REMINDER)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(COLOR_BRAND)
                .setContentTitle("A little English, every day 🐿️")
                .setContentText("Your squirrel is waiting — 5 minutes keeps your streak alive.")
                .setContentIntent(buildActionIntent(context, "continue", 40))
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(NOTIF_REMINDER, n);
    }
}
