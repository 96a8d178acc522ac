package org.jalrenor.mc.api.dto.error;

import java.util.Arrays;

import org.jalrenor.mc.servercommon.api.dto.error.DetailedErrorDto;

/**
 * Error DTO for a generic exception.
 * To be returned by the exception mappers.
 */
public class ExceptionDto extends DetailedErrorDto
{
    /**
     * Creates an ExceptionDto based on a Throwable instance.
     * @param includeStackTrace whether stack trace details are sent to the client.
     */
    public ExceptionDto(Throwable throwable, boolean includeStackTrace)
    {
        // The type is always "Exception". The message is the throwable's own and may be null. The
        // details are null when the stack trace is excluded.
        super("Exception", throwable.getMessage(), getDetails(throwable, includeStackTrace));
    }

    /**
     * Creates an ExceptionDto based on a Throwable instance, includes the stack trace.
     */
    public ExceptionDto(Throwable throwable)
    {
        // This overload exposes the full stack trace to the client. The mappers here all pass
        // false instead.
        this(throwable, true);
    }

    /**
     * Returns the details of the throwable, ie its stack trace (each stack element formatted as string, so Jackson can serialize this bean)
     * @param throwable the exception
     * @param includeStackTrace should return null if false
     * @return the stack trace as an array of strings
     */
    private static Object[] getDetails(Throwable throwable, boolean includeStackTrace)
    {
        if(includeStackTrace)
        {
            // Each StackTraceElement is turned into its string form.
            StackTraceElement[] elements = throwable.getStackTrace();

            // Strings are used because Jackson can serialize them directly. An exception with no
            // stack frames gives an empty array.
            return Arrays.stream(elements)
                .map(StackTraceElement::toString)
                .toArray();
        }

        // Null details, not an empty array, signal that the stack trace was withheld.
        return null;
    }
}
