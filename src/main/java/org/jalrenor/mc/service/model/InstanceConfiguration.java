/*
 * Mutable data holder (Lombok @Data adds getters, setters, equals, hashCode and toString) for an
 * instance id plus string lists per configuration area. Jackson leaves out empty lists and a null
 * or empty id when serializing. Defaults are immutable empty lists, so replace them with a setter
 * rather than adding to them.
 */
package org.jalrenor.mc.service.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Collections;

import lombok.Data;

@Data
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class InstanceConfiguration {

    private String instanceId;

    private Collection<String> propertySets = Collections.emptyList();

    private Collection<String> repoLayouts = Collections.emptyList();

    private Collection<String> ldapGroupSettings = Collections.emptyList();

    private Collection<String> ldapSettings = Collections.emptyList();

    private Collection<String> proxies = Collections.emptyList();

    private Collection<String> httpSsoConfig = Collections.emptyList();

    private Collection<String> users = Collections.emptyList();

    private Collection<String> groups = Collections.emptyList();

    private Collection<String> permissions = Collections.emptyList();

}
