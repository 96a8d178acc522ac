/*
 * Reads the stream to its end into memory; the stream stays open.
 */
package org.jalrenor.mc.common.util;

import java.io.IOException;
import java.io.InputStream;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IOUtils {

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }
}
