/*
 * Source of the four JVM management beans that the system-info and thread-dump collectors read.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public interface MxBeansProvider {
    RuntimeMXBean getRuntimeMXBean();

    OperatingSystemMXBean getOperatingSystemMXBean();

    MemoryMXBean getMemoryMXBean();

    ThreadMXBean getThreadMXBean();
}
