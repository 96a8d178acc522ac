// Stands for the maker's storage library: the configured database type may not be used.
package org.jalrenor.storage.dbtype;

public class DbTypeNotAllowedException extends Exception {

    public DbTypeNotAllowedException(String message) {
        super(message);
    }
}
