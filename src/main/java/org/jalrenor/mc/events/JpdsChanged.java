package org.jalrenor.mc.events;

/**
 * The set of known JPDs changed.
 */
public final class JpdsChanged {
    /**
     * A single shared instance, since the event carries no data.
     */
    public static final JpdsChanged INSTANCE = new JpdsChanged();

    private JpdsChanged() {
    }
}
