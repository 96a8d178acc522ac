// Stands for the maker's primitives library: thrown when a text is not a JPD id.
package org.jalrenor.primitives;

public class InvalidJpdIdException extends Exception {

    public InvalidJpdIdException(String message) {
        super(message);
    }
}
