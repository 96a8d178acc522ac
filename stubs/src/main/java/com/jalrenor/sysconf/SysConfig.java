// Stands for the maker's system configuration library: the values of the product's system.yaml,
// flattened to dotted keys (e.g. "shared.router.url").
package com.jalrenor.sysconf;

import java.util.Map;

public class SysConfig {

    public static final String ROUTER_URL_KEY = "shared.router.url";

    private final Map<String, String> values;

    public SysConfig(Map<String, String> values) {
        this.values = Map.copyOf(values);
    }

    public Helper helper() {
        return new Helper();
    }

    public class Helper {

        /**
         * The local platform's router URL, or null when system.yaml sets none.
         */
        public String getRouterUrl() {
            return values.get(ROUTER_URL_KEY);
        }
    }
}
