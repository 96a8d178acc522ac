package org.jalrenor.mc.monitoring;

import org.springframework.context.SmartLifecycle;

/**
 * A monitor that polls JPDs from this node. It does not start with the context refresh: the
 * explicit applicationContext.start() of SmartLifecycleStarterService starts it.
 */
public interface LocalMonitor extends SmartLifecycle {

    /**
     * JpdPollingMonitor also uses it in its thread name, "monitor-" plus the name.
     */
    String getMonitorName();

    /**
     * Any value Jackson can write; MonitoringDebugLogSchedulingService logs it as JSON.
     */
    Object toDebugStatus();

    @Override
    default boolean isAutoStartup() {
        return false;
    }
}
