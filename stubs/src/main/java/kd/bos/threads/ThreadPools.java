/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.threads;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The host's thread pools. Here a submitted task waits until the host lets time pass (runNext, at a progress tick
 * of the page that started it), then runs in the host's thread: one task a tick.
 */
public class ThreadPools {
    private static final Deque<Runnable> WAITING = new ArrayDeque<>();

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return WAITING::add;
    }

    /** Runs the task submitted first; false when none waits. */
    public static boolean runNext() {
        Runnable task = WAITING.poll();
        if (task != null) {
            task.run();
        }
        return task != null;
    }

    /** A task run once at once, in the caller's thread. */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
