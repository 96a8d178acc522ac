/*
 * Unchecked; the message names the property, e.g. Property mc.port is not set.
 */
package org.jalrenor.mc.environment;

import java.text.MessageFormat;

public class MissingPropertyException extends RuntimeException {

    public MissingPropertyException(String name) {
        super(MessageFormat.format("Property {0} is not set", name));
    }
}
