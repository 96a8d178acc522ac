/*
 * Translates a SQLException into a RepositoryException subtype chosen by database product name and
 * by either the SQLState or the vendor error code. A static initializer fills a per-product table
 * mapping each code to an exception class. map finds the product's table, asks it for a class, and
 * builds that class reflectively around the original exception; anything not found yields a plain
 * RepositoryException. The shared instance comes from MapStruct's Mappers.getMapper, which
 * supplies the implementation of this abstract class.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * A static mapping between {@link java.sql.SQLException} SQL error codes and {@link RepositoryException} for all
 * known database product. In case we need to support a new database, we need to specify its SQL error codes mappings
 * in {@code productErrorCodesMappings}.
 */
@Slf4j
@Mapper
public abstract class SqlExceptionMapper {
    /**
     * Shared instance used for all lookups; the table is static, so every instance sees the same
     * mappings.
     */
    static final SqlExceptionMapper SQL_EXCEPTION_MAPPER = Mappers.getMapper(SqlExceptionMapper.class);

    /**
     * Keyed by product name, which must match the string passed to map exactly; filled only during
     * class initialization.
     */
    private static final Map<String, ErrorCodesMapping> productErrorCodesMappings = new HashMap<>();

    static {

        // The true flag makes PostgreSQL and Apache Derby match on the SQLState string.
        addProductErrorCodesMapping("PostgreSQL", true, Map.of(
                DuplicateKeyException.class, List.of("23505"),
                IntegrityViolationException.class, List.of("23000", "23502", "23503", "23514"),
                TransactionDeadlockException.class, List.of("40P01")
        ));

        addProductErrorCodesMapping("Apache Derby", true, Map.of(
                DuplicateKeyException.class, List.of("23505"),
                IntegrityViolationException.class, List.of("22001", "22005", "23502", "23503", "23513", "X0Y32"),
                TransactionDeadlockException.class, List.of("40001")
        ));

        // With false, lookup uses the vendor error code as a decimal string, so MySQL error code
        // 1062 gives key "1062" and maps to DuplicateKeyException.
        addProductErrorCodesMapping("MySQL", false, Map.of(
                DuplicateKeyException.class, List.of("1062"),
                IntegrityViolationException.class, List.of("630", "839", "840", "893", "1169", "1215", "1216", "1217", "1364", "1451", "1452", "1557"),
                TransactionDeadlockException.class, List.of("1213", "1205", "3572")
        ));

        addProductErrorCodesMapping("MariaDB", false, Map.of(
                DuplicateKeyException.class, List.of("1062"),
                IntegrityViolationException.class, List.of("630", "839", "840", "893", "1169", "1215", "1216", "1217", "1364", "1451", "1452", "1557"),
                TransactionDeadlockException.class, List.of("1213", "1205", "3572")
        ));

        addProductErrorCodesMapping("Oracle", false, Map.of(
                DuplicateKeyException.class, List.of("1"),
                IntegrityViolationException.class, List.of("1400", "1722", "2291", "2292"),
                TransactionDeadlockException.class, List.of("60", "54", "30006")
        ));

        addProductErrorCodesMapping("Microsoft SQL Server", false, Map.of(
                DuplicateKeyException.class, List.of("2627", "1505", "2601"),
                IntegrityViolationException.class, List.of("547", "548", "10055", "10065", "11011", "11040"),
                TransactionDeadlockException.class, List.of("1205", "5231")
        ));
    }

    /**
     * Flattens class to codes into code to class, so one code resolves to one exception class.
     */
    private static void addProductErrorCodesMapping(String productName, boolean useSqlState, Map<Class<? extends RepositoryException>, Collection<String>> errorCodesByClass) {
        ErrorCodesMapping mapping = new ErrorCodesMapping(useSqlState);
        // A code listed under two classes would keep whichever entry Map.of iterates last, and
        // Map.of iteration order is unspecified.
        errorCodesByClass.forEach((clazz, codes) -> codes.forEach(code -> mapping.add(code, clazz)));
        productErrorCodesMappings.put(productName, mapping);
    }

    /**
     * An unknown product skips the warning and returns a plain RepositoryException wrapping the
     * original.
     */
    RepositoryException map(SQLException sqlException, String productName) {
        ErrorCodesMapping productErrorCodesMapping = productErrorCodesMappings.get(productName);
        if (productErrorCodesMapping != null) {
            Class<? extends RepositoryException> repositoryExceptionClass = productErrorCodesMapping.get(sqlException);
            if (repositoryExceptionClass != null) {
                try {
                    // Each mapped class needs a public constructor taking a SQLException; without
                    // one, the reflective failure becomes an IllegalStateException.
                    return repositoryExceptionClass.getConstructor(SQLException.class).newInstance(sqlException);
                } catch (ReflectiveOperationException roe) {
                    throw new IllegalStateException(roe);
                }
            }
            // Reached when the product is known but no code matched; the log shows the SQLState
            // even for products matched by error code.
            log.warn("Unable to find a mapping for {}", sqlException.getSQLState());
        }
        return new RepositoryException(sqlException);
    }

    @Data
    private static final class ErrorCodesMapping {
        /**
         * Chooses between SQLState and vendor error code as the lookup key.
         */
        private final boolean useSqlState;
        private final Map<String, Class<? extends RepositoryException>> errorCodes = new HashMap<>();

        public void add(String code, Class<? extends RepositoryException> clazz) {
            this.errorCodes.put(code, clazz);
        }

        public Class<? extends RepositoryException> get(SQLException ex) {
            // Prefer the wrapped SQLException's codes when there is one
            if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
                // Only one level of cause is unwrapped, and only when that cause is itself a
                // SQLException.
                ex = (SQLException) ex.getCause();
            }
            if (this.useSqlState) {
                return this.errorCodes.get(ex.getSQLState());
            } else {
                // getErrorCode is an int, converted to its decimal string to match the keys
                // registered as strings.
                return this.errorCodes.get(Integer.toString(ex.getErrorCode()));
            }
        }
    }
}
