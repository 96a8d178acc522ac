package org.jalrenor.mc.persistence.entity;

import jakarta.validation.constraints.Size;

import java.security.SecureRandom;
import java.util.HexFormat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SplitBucket {
    /**
     * A single SecureRandom is shared by all instances; SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Size(max = 36)
    private String parentId;
    @Size(max = 100)
    private String parentIdentifier;
    /**
     * The key the split bucket's file is encrypted with; a new split bucket gets a fresh random
     * one, a stored one is set from its row.
     */
    @Builder.Default
    private String bucketKey = newBucketKey();

    private static String newBucketKey() {
        // 32 random bytes become a 64-character lowercase hex string.
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return HexFormat.of().formatHex(key);
    }
}
