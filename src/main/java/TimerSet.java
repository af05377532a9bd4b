/**
 * Keeps five countdown timers, indexed 0 to 4, in parallel arrays. start arms a timer as one-shot,
 * while startDefault makes timer 1 repeat with interval 250. tick subtracts delta and reports
 * whether the timer fired. A repeating timer adds its interval back, so remaining 10 with delta 30
 * becomes 230. isRunning reports timer 0 only.
 */
public final class TimerSet {
    private static boolean[] active = new boolean[5];
    private static int[] remaining = new int[5];
    private static int[] intervals = new int[5];

    public static boolean isRunning() {
        return active[0];
    }

    public static void start(int idx, int ms) {
        intervals[idx] = 0;
        remaining[idx] = ms;
        active[idx] = true;
    }

    public static void startDefault() {
        start(1, 250);
        intervals[1] = 250;
    }

    public static boolean tick(int idx, int delta) {
        boolean fired = false;
        if (active[idx]) {
            remaining[idx] -= delta;
            if (remaining[idx] <= 0) {
                if (intervals[idx] > 0) {
                    remaining[idx] += intervals[idx];
                } else {
                    active[idx] = false;
                }
                fired = true;
            }
        }
        return fired;
    }
}
