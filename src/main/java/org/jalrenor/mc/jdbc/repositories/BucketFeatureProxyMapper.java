/*
 * MapStruct mapping from the Proxy entity to the REST client Proxy, shared through INSTANCE.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
interface BucketFeatureProxyMapper {
    BucketFeatureProxyMapper INSTANCE = Mappers.getMapper(BucketFeatureProxyMapper.class);

    org.jalrenor.mc.clients.rest.Proxy map(Proxy proxyEntity);
}
