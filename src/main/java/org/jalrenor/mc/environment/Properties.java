package org.jalrenor.mc.environment;

public interface Properties {

    /**
     * @throws MissingPropertyException when no value is known for the name
     */
    String getValue(String name);

    /**
     * True only when a value is known, in which case getValue does not throw.
     */
    boolean contains(String name);
}
