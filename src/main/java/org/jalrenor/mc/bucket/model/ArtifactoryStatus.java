/*
 * Reachability of a JPD's Artifactory; Jpd counts only ONLINE as live.
 */
package org.jalrenor.mc.bucket.model;

public enum ArtifactoryStatus {
    ONLINE, OFFLINE
}
