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

    /** An executor whose tasks wait in the same queue. */
    public static java.util.concurrent.ExecutorService newCachedExecutorService(String name, int coreThreads, int maxThreads) {
        return new java.util.concurrent.AbstractExecutorService() {
            @Override
            public void execute(Runnable task) {
                WAITING.add(task);
            }

            @Override
            public void shutdown() {
            }

            @Override
            public java.util.List<Runnable> shutdownNow() {
                return java.util.List.of();
            }

            @Override
            public boolean isShutdown() {
                return false;
            }

            @Override
            public boolean isTerminated() {
                return false;
            }

            @Override
            public boolean awaitTermination(long timeout, java.util.concurrent.TimeUnit unit) {
                return true;
            }
        };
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
