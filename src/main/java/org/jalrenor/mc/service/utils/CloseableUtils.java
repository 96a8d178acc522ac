/*
 * Closes a Closeable and logs an IOException as a warning instead of throwing it.
 */
package org.jalrenor.mc.service.utils;

import java.io.Closeable;
import java.io.IOException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class CloseableUtils {

    /**
     * A null argument is ignored; runtime exceptions from close still propagate.
     */
    public static void closeQuietly(Closeable client) {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                log.warn("Something going wrong. Exception {}", e.getMessage(), e);
            }
        }
    }
}
