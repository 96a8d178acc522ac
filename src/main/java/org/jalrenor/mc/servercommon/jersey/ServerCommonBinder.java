package org.jalrenor.mc.servercommon.jersey;

import javax.sql.DataSource;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * Makes the shared DataSource injectable into resources and binders that Jersey builds.
 */
public class ServerCommonBinder extends AbstractBinder {

    private final DataSource dataSource;

    public ServerCommonBinder(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected void configure() {
        // Binds this one instance, so every injection point receives the same DataSource.
        bind(dataSource).to(DataSource.class);
    }
}
