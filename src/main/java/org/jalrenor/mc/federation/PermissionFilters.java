/*
 * Immutable include and exclude pattern lists; none() means both empty, which the translator uses
 * when filters are absent.
 */
package org.jalrenor.mc.federation;

import java.util.Collection;
import java.util.List;

import lombok.Value;

@Value
public class PermissionFilters {
    Collection<String> includePatterns;
    Collection<String> excludePatterns;

    public static PermissionFilters none() {
        return new PermissionFilters(List.of(), List.of());
    }
}
