/*
 * Binds the given local JPD id supplier object as the JpdIdSupplier contract, so each injection
 * point receives this one instance.
 */
package org.jalrenor.mc.jpd.di;

import lombok.RequiredArgsConstructor;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.primitives.JpdIdSupplier;

@RequiredArgsConstructor
public class JpdInternalFeatureBinder extends AbstractBinder {

    private final JpdIdSupplier localJpdIdSupplier;

    @Override
    protected void configure() {
        bind(localJpdIdSupplier).to(JpdIdSupplier.class);
    }
}
