// Stands for the maker's security library: whether the JVM runs with a FIPS security provider.
package org.jalrenor.security.util;

import java.security.Provider;
import java.security.Security;

public enum FipsMode {
    FIPS,
    NON_FIPS;

    public static FipsMode getFipsMode() {
        for (Provider provider : Security.getProviders()) {
            if (provider.getName().toUpperCase().contains("FIPS")) {
                return FIPS;
            }
        }
        return NON_FIPS;
    }
}
