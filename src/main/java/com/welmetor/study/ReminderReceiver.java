package com.welmetor.study;

import app.reminder.StreakUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the two alarms that StreakUtils.scheduleReminders sets. REMIND shows the practice
 * reminder unless today has practice; MIDNIGHT redraws widgets and the notification for the new
 * day. Both re-arm the alarms.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("com.welmetor.study.REMIND".equals(intent.getAction())) {
            if (!StreakUtils.loadProgress(context).practicedToday) StreakUtils.showPracticeReminder(context);
        } else if ("com.welmetor.study.MIDNIGHT".equals(intent.getAction())) {
            StreakUtils.refreshAll(context);
        }
        StreakUtils.scheduleReminders(context);
    }
}
