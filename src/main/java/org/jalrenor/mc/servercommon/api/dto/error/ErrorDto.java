/*
 * Shape of one entry in a response's errors list.
 */
package org.jalrenor.mc.servercommon.api.dto.error;

public interface ErrorDto {

    String getType();

    String getMessage();

    Object[] getDetails();
}
