/*
 * Mutable JPD row bean with a toBuilder copy. legacy and saas are primitive flags that default to
 * false, and the id fields may be null.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Jpd implements Entity {
    private EntityId id;
    private Long jpdId;
    private String name;
    private String url;
    private boolean legacy;
    private boolean saas;
}
