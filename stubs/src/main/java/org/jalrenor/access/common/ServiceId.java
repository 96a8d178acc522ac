// Stands for the maker's access library: a service id, formatted "<type>@<id>".
package org.jalrenor.access.common;

import java.text.MessageFormat;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class ServiceId {

    private final String serviceType;
    private final String instanceId;

    private ServiceId(String serviceType, String instanceId) {
        this.serviceType = serviceType;
        this.instanceId = instanceId;
    }

    public static ServiceId fromFormattedName(String formattedName) {
        int at = formattedName == null ? -1 : formattedName.indexOf('@');
        if (at <= 0 || at == formattedName.length() - 1) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Invalid service id: {0}. Expected the form <type>@<id>.", formattedName));
        }
        return new ServiceId(formattedName.substring(0, at), formattedName.substring(at + 1));
    }

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
