/*
 * Entity types as the UI sees them; they are translated to EntityType by constant name.
 */
package org.jalrenor.mc.federation.ui;

public enum EntityTypeDto {
    USERS,
    GROUPS,
    PERMISSIONS,
    TOKENS
}
