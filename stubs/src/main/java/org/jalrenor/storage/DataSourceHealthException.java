// Stands for the maker's storage library: the database did not answer a health check.
package org.jalrenor.storage;

public class DataSourceHealthException extends RuntimeException {

    public DataSourceHealthException(String message) {
        super(message);
    }

    public DataSourceHealthException(String message, Throwable cause) {
        super(message, cause);
    }
}
