package app.reminder;

/**
 * Today's progress as StreakUtils.loadProgress reads it from the saved learning state. The
 * widgets and the ongoing notification draw from it. Day arrays run from six days ago to today.
 */
public final class ProgressState {
    public int goalMinutes;
    public int minutesToday;
    public int acorns;
    public String level;
    public String nextLesson;
    public boolean[] weekDone;
    public boolean[] repairDays;
    public String[] dayLabels;
    public int streak;
    public String weekDots;
    public boolean practicedToday;
    public int completedCount;
    public boolean active;
}
