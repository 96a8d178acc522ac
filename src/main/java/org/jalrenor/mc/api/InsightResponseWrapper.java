package org.jalrenor.mc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Responses are wrapped in this intermediary wrapper class
 * until an interceptor unwraps them before the response is
 * delivered to the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@Getter
class InsightResponseWrapper<T>
{
    /**
     * Holds the payload that InsightWriteInterceptor writes in place of this wrapper.
     */
    private T data;
}
