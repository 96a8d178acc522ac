/*
 * Each constructor sets exactly one of data and errors; NON_NULL drops the other from the JSON.
 */
package org.jalrenor.mc.servercommon.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;

import org.jalrenor.mc.servercommon.api.dto.error.ErrorDto;

/**
 * The JSON envelope of a response: {"data": ...} or {"errors": [{"type", "message", "details"}]}.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseWrapper {
    private final Object data;
    private final List<ErrorDto> errors;

    /**
     * A null data leaves both fields null, so the body serializes as {}.
     */
    public ResponseWrapper(Object data) {
        this.data = data;
        this.errors = null;
    }

    public ResponseWrapper(ErrorDto error) {
        this.data = null;
        // List.of throws NullPointerException for a null error.
        this.errors = List.of(error);
    }
}
