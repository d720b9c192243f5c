/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.threads;

/** A pool of threads running submitted tasks. */
public interface ThreadPool {
    void submit(Runnable task);
}
