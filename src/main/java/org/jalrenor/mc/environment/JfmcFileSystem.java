/*
 * Immutable Lombok value that carries the product home layout for callers.
 */
package org.jalrenor.mc.environment;

import lombok.Value;

@Value
public class JfmcFileSystem {
    JfmcFileSystemLayout layout;
}
