/*
 * Takes repeated thread dumps through the provider's ThreadMXBean and writes each one as a
 * numbered text entry, starting at 1. Count and interval come from the parameters, or from a
 * default ThreadDump when none are given, and the class limits cap them. The calling thread sleeps
 * between dumps, so collect blocks for up to (count - 1) × interval, at most nine minutes.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.time.Instant;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes thread-dumps/thread-dump-&lt;n&gt;.txt: as many dumps as asked (at most 10), the asked
 * interval apart in milliseconds (at most a minute).
 */
public class ThreadDumpBundleCollector {
    private static final int MAX_COUNT = 10;
    private static final long MAX_INTERVAL_MILLIS = 60_000;

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                        MxBeansProvider mxBeansProvider) {
        // Unlike the other sections, no flag is checked here; the count of the given or default
        // ThreadDump alone decides whether any dump is taken.
        SupportBundleParameters.ThreadDump threadDump = parameters == null || parameters.getThreadDump() == null
                ? new SupportBundleParameters.ThreadDump() : parameters.getThreadDump();
        // A count of zero or less means the loop never runs and nothing is written; 25 is capped
        // to 10.
        int count = Math.min(MAX_COUNT, threadDump.getCount());
        long interval = Math.min(MAX_INTERVAL_MILLIS, threadDump.getInterval());
        for (int i = 1; i <= count; i++) {
            // No wait comes before the first dump, and none when the interval is zero or negative,
            // so the dumps then follow back to back.
            if (i > 1 && interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops early; dumps already written stay in
                    // the bundle.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BundleSections.write(zip, "thread-dumps/thread-dump-" + i + ".txt", dump(mxBeansProvider));
        }
    }

    private static String dump(MxBeansProvider mxBeansProvider) {
        StringBuilder text = new StringBuilder("Thread dump at ").append(Instant.now()).append("\n\n");
        // Requests locked monitors and synchronizers so both can be printed; the JVM throws
        // UnsupportedOperationException where it cannot supply them.
        for (ThreadInfo info : mxBeansProvider.getThreadMXBean().dumpAllThreads(true, true)) {
            text.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
                    .append(' ').append(info.getThreadState());
            if (info.getLockName() != null) {
                text.append(" on ").append(info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                text.append(" owned by \"").append(info.getLockOwnerName()).append('"');
            }
            text.append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            // Each monitor is printed under the frame whose index equals its locked stack depth,
            // in the style of jstack output.
            for (int i = 0; i < stack.length; i++) {
                text.append("\tat ").append(stack[i]).append('\n');
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    if (monitor.getLockedStackDepth() == i) {
                        text.append("\t- locked ").append(monitor).append('\n');
                    }
                }
            }
            // Ownable synchronizers such as ReentrantLock have no frame, so they are listed after
            // the stack.
            for (LockInfo lock : info.getLockedSynchronizers()) {
                text.append("\t- locked ").append(lock).append('\n');
            }
            text.append('\n');
        }
        return text.toString();
    }
}
