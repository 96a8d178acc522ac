/*
 * Groups fixed integer limits, named for name, URL and service-id fields, in one non-instantiable
 * holder.
 */
package org.jalrenor.mc.util;

import lombok.experimental.UtilityClass;

@SuppressWarnings("WeakerAccess")
@UtilityClass
public class FieldLengthConstants {

    public static final int NAME = 200;
    public static final int URL = 2000;
    public static final int SERVICE_ID = 100;

}
