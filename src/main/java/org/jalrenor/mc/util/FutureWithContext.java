/*
 * Pairs a CompletableFuture with an arbitrary context value, held in final fields and read through
 * generated getters.
 */
package org.jalrenor.mc.util;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FutureWithContext<T, C> {
    private final CompletableFuture<T> future;
    private final C context;
}
