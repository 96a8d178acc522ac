package org.jalrenor.mc.events;

import lombok.Value;

/**
 * A license bucket was created or its projects changed.
 */
@Value
public class BucketChanged {
    String bucketId;
}
