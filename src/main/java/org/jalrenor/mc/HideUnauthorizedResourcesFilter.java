/*
 * Rewrites 401 and 403 responses to 404 with an empty body, but not for paths under ui/ or
 * internal/. The constructor subscribes to security flag change events on the node event bus. The
 * hide_unauthorized_resources flag, when an event carries it, switches the filter on or off at
 * runtime.
 */
package org.jalrenor.mc;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

import org.jalrenor.mc.events.JpdSecurityFlagsChange;
import org.jalrenor.mc.events.node.EventSubscriber;
import org.jalrenor.mc.events.node.NodeEventBus;

/**
 * Hide unauthorized requests unless the request is for the UI or the internal API
 */
@Provider
public class HideUnauthorizedResourcesFilter implements ContainerResponseFilter {

    /**
     * Starts enabled and stays so until an event carrying the flag arrives.
     */
    private boolean enabled = true;

    HideUnauthorizedResourcesFilter(NodeEventBus nodeEventBus) {
        nodeEventBus.subscribe(JpdSecurityFlagsChange.class, new EventSubscriber<>() {
            @Override
            public void onEvent(JpdSecurityFlagsChange event) {
                platformSecurityFlagsChanged(event);
            }
        });
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) {
        // When the filter is disabled or the path is a UI or internal path, the response is left
        // untouched, 401 and 403 included.
        if (!enabled || isUiRequestPath(containerRequestContext.getUriInfo().getPath()) || isInternalRequestPath(containerRequestContext.getUriInfo().getPath())) {
            return;
        }
        // Both status and entity are replaced, so the original error body does not go out with the
        // 404. For example, a 403 becomes 404 with an empty body, while a 500 or 200 passes
        // through unchanged.
        if (containerResponseContext.getStatus() == 401 || containerResponseContext.getStatus() == 403) {
            containerResponseContext.setStatus(404);
            containerResponseContext.setEntity("");
        }
    }

    private boolean isUiRequestPath(String requestPath) {
        return requestPath.startsWith("ui/");
    }

    private boolean isInternalRequestPath(String requestPath) {
        return requestPath.startsWith("internal/");
    }

    private void platformSecurityFlagsChanged(JpdSecurityFlagsChange event) {
        Map<String, Boolean> flags = event.getJpdSecurityFlags();
        // Events that omit the key leave the current setting as it is.
        if (flags.containsKey("hide_unauthorized_resources")) {
            enabled = flags.get("hide_unauthorized_resources");
        }
    }
}
