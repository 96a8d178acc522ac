// Stands for the maker's primitives library: a service id in its formatted form "<type>@<id>".
package org.jalrenor.primitives;

import java.text.MessageFormat;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class ServiceId {

    private final String formattedString;

    private ServiceId(String formattedString) {
        this.formattedString = formattedString;
    }

    public static ServiceId of(String formattedString) {
        if (formattedString == null) {
            throw new IllegalArgumentException("Service id must not be null");
        }
        int at = formattedString.indexOf('@');
        if (at <= 0 || at == formattedString.length() - 1) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Invalid service id: {0}. Expected the form <type>@<id>.", formattedString));
        }
        return new ServiceId(formattedString);
    }

    public String getFormattedString() {
        return formattedString;
    }

    @Override
    public String toString() {
        return formattedString;
    }
}
