/*
 * Concrete subclass of SqlExceptionMapper that adds no behaviour of its own.
 */
package org.jalrenor.mc.jdbc.repositories;

public class SqlExceptionMapperImpl extends SqlExceptionMapper {
}
