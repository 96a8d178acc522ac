package org.jalrenor.mc.common;

import java.util.concurrent.TimeUnit;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Pause {

    /**
     * Sleeps the given number of seconds; an interrupt ends the pause early and keeps the thread's
     * interrupt flag set.
     */
    public static void pause(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            // Restoring the flag lets the caller's loop see the interrupt and stop, since the
            // sleep consumed it.
            Thread.currentThread().interrupt();
        }
    }
}
