/*
 * When the system section is selected, gathers JVM, operating system, memory and thread figures
 * from the given provider into nested insertion-ordered maps. It writes them as one pretty-printed
 * JSON entry. Every figure is read once, at collect time, so the file is a snapshot. From the
 * runtime bean only VM identity and timing are read.
 */
package org.jalrenor.mc.support.bundle.collector;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.mc.util.ObjectMappers;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Writes system/system-info.json: JVM, operating system and memory figures. JVM arguments are left
 * out, since they may carry secrets.
 */
public class SystemInfoBundleCollector {

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zip, SupportBundleParameters parameters,
                        MxBeansProvider mxBeansProvider) {
        if (!BundleSections.includesSystem(parameters)) {
            return;
        }
        RuntimeMXBean runtime = mxBeansProvider.getRuntimeMXBean();
        OperatingSystemMXBean os = mxBeansProvider.getOperatingSystemMXBean();
        Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("name", runtime.getVmName());
        jvm.put("vendor", runtime.getVmVendor());
        jvm.put("version", runtime.getVmVersion());
        jvm.put("spec_version", runtime.getSpecVersion());
        // Epoch milliseconds are rendered as an ISO-8601 UTC instant string, while uptime stays a
        // raw millisecond count.
        jvm.put("start_time", Instant.ofEpochMilli(runtime.getStartTime()).toString());
        jvm.put("uptime_millis", runtime.getUptime());
        Map<String, Object> system = new LinkedHashMap<>();
        system.put("name", os.getName());
        system.put("version", os.getVersion());
        system.put("arch", os.getArch());
        system.put("available_processors", os.getAvailableProcessors());
        // The platform reports a negative value when the load average is unavailable, and that
        // value is written unchanged.
        system.put("load_average", os.getSystemLoadAverage());
        Map<String, Object> memory = new LinkedHashMap<>();
        // Heap and non-heap figures come from two separate calls, so they are not taken at the
        // same instant.
        memory.put("heap", usage(mxBeansProvider.getMemoryMXBean().getHeapMemoryUsage()));
        memory.put("non_heap", usage(mxBeansProvider.getMemoryMXBean().getNonHeapMemoryUsage()));
        Map<String, Object> info = new LinkedHashMap<>();
        // String.valueOf writes a missing node id as the text "null", whereas the manifest writes
        // JSON null.
        info.put("node_id", String.valueOf(nodeIdentifier.getNodeId()));
        info.put("jvm", jvm);
        info.put("os", system);
        info.put("memory", memory);
        // Count of live threads, daemon threads included.
        info.put("thread_count", mxBeansProvider.getThreadMXBean().getThreadCount());
        try {
            BundleSections.write(zip, "system/system-info.json",
                    ObjectMappers.objectMapper().writerWithDefaultPrettyPrinter().writeValueAsBytes(info));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to write the system information", e);
        }
    }

    /**
     * Copies the four MemoryUsage figures, in bytes; max is -1 when it is undefined.
     */
    private static Map<String, Object> usage(MemoryUsage usage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("init", usage.getInit());
        result.put("used", usage.getUsed());
        result.put("committed", usage.getCommitted());
        result.put("max", usage.getMax());
        return result;
    }
}
