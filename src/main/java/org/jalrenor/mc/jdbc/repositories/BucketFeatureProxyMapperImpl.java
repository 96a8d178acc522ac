/*
 * Copies host, port, username and password from the Proxy entity into a REST client Proxy through
 * its builder.
 */
package org.jalrenor.mc.jdbc.repositories;

class BucketFeatureProxyMapperImpl implements BucketFeatureProxyMapper {

    @Override
    public org.jalrenor.mc.clients.rest.Proxy map( Proxy proxyEntity ) {
        // A null entity maps to null rather than to an empty proxy.
        if ( proxyEntity == null ) {
            return null;
        }

        org.jalrenor.mc.clients.rest.Proxy.ProxyBuilder proxy = org.jalrenor.mc.clients.rest.Proxy.builder();

        proxy.host( proxyEntity.getHost() );
        proxy.port( proxyEntity.getPort() );
        proxy.username( proxyEntity.getUsername() );
        proxy.password( proxyEntity.getPassword() );

        return proxy.build();
    }
}
