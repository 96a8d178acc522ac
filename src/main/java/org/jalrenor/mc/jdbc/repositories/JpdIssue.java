/*
 * Row of mc_jpd_issue: one issue found on a JPD, with its type, message and creation time, and the
 * JPD it refers to through jpdIdRef.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JpdIssue implements Entity {
    private EntityId id;
    private Long jpdIdRef;
    private String type;
    private String message;
    /**
     * Epoch milliseconds.
     */
    private Long created;
}
