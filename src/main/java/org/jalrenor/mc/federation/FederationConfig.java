/*
 * Models a federation configuration as a tree: a holder wraps a Federation, which pairs inbound
 * service-id mappings with outbound sync settings and a list of target servers. Each default
 * constructor builds fresh children, so a new config never has null inbound or outbound parts.
 * Servers routes add and addAll through its own rules, keeping entries distinct and ordered by
 * name, and passes every other collection call to its backing list.
 */
package org.jalrenor.mc.federation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Delegate;

import org.jetbrains.annotations.NotNull;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class FederationConfig {

    @NonNull
    private final Federation federation;

    public FederationConfig() {
        this(new Federation());
    }


    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    public static class Federation {
        @NonNull private Inbound inbound;
        @NonNull private Outbound outbound;


        public Federation() {
            this(new Inbound(), new Outbound());
        }
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class Outbound {
        private SortedSet<EntityType> entityTypesToSync;
        private final Servers servers;

        /**
         * Defaults to every entity type and an empty server set; servers is final, so later
         * changes go through the returned Servers instance.
         */
        public Outbound() {
            this(EntityType.all(), Server.emptySet());
        }
    }

    @EqualsAndHashCode
    public static class Servers implements Collection<Server> {

        /**
         * Lombok forwards the Collection methods to this list except those named in Add, which are
         * written by hand below.
         */
        @Delegate(excludes = Add.class)
        private final List<Server> impl = new ArrayList<>();

        /**
         * Returns the server whose name sorts lowest; on an empty set the list throws
         * IndexOutOfBoundsException.
         */
        public Server first() {
            return impl.get(0);
        }

        @Override
        public boolean add(Server server) {
            // Equality covers every field, so two servers with the same name but different URLs
            // are both kept.
            if (contains(server)) {
                // disallow duplicates
                return false;
            }
            boolean result = impl.add(server);
            // Re-sorting after each insert keeps iteration in name order, e.g. adding b then a
            // yields [a, b].
            impl.sort(Comparator.comparing(Server::getName));    // sort by name
            return result;
        }

        @Override
        public boolean addAll(@NotNull Collection<? extends Server> servers) {
            // Reports true if at least one server was new; duplicates are skipped one by one
            // through add.
            boolean result = false;
            for (Server server : servers) {
                result |= add(server);
            }
            return result;
        }


        // methods excluded from delegation, implemented above
        private interface Add {
            boolean add(Server server);
            boolean addAll(Collection<? extends Server> servers);
        }
    }

    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    public static class Server {

        /**
         * Name (access service id) of the target server
         */
        @NonNull
        @Getter
        private final String name;

        /**
         * URL of the target server
         */
        @NonNull
        @Getter
        private final String url;

        /**
         * Entity types to sync with the target server
         */
        @Getter @Setter
        private SortedSet<EntityType> entityTypesToSync;

        /**
         * Permission filters for the target server
         */
        @NonNull
        @Getter @Setter
        private PermissionFilters permissionFilters;

        public static Servers emptySet() {
            return new Servers();
        }

        /**
         * Goes through addAll so the varargs input is de-duplicated and name-sorted like any other
         * insert.
         */
        public static Servers newSet(Server... servers) {
            Servers result = emptySet();
            result.addAll(Arrays.asList(servers));
            return result;
        }

    }

    @EqualsAndHashCode
    @AllArgsConstructor
    @ToString
    public static final class Inbound {
        @NonNull
        @Getter
        private final Set<ServiceIdMapping> serviceIdMapping;

        public Inbound() {
            this(new HashSet<>());
        }
    }

    @SuppressWarnings("lombok.all")
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class ServiceIdMapping {
        @NonNull private final String from;
        @NonNull private final String to;
    }

}
