/*
 * States a managed license can be in; markAvailable sets AVAILABLE.
 */
package org.jalrenor.mc.persistence.entity;

public enum ManagedLicenseState {
    AVAILABLE,
    ACQUIRED,
    IN_USE
}
