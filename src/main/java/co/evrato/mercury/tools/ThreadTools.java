/*
 * Keeps one lazily created single-thread executor, so tasks run one at a time in the order
 * submitted. destroyWorker stops it and drops it, so the next getWorker call creates a fresh one.
 */
package co.evrato.mercury.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadTools {

    private static ScheduledExecutorService worker;

    private ThreadTools() {}

    public static ExecutorService getWorker() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
        }
        return worker;
    }

    public static void destroyWorker() {
        if (worker != null) {
            // shutdownNow discards queued tasks and interrupts the running one, so a config load
            // in progress may be cut off.
            worker.shutdownNow();
            worker = null;
        }
    }

}
