/*
 * Adjusts the embedded Tomcat factory, and only when Tomcat is on the classpath. The server binds
 * to the loopback address and shuts down gracefully, and its context path and port are read from
 * node properties when the factory is customized.
 */
package org.jalrenor.mc;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jalrenor.mc.environment.NodeProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(TomcatServletWebServerFactory.class)
public class TomcatCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory>
{
    /**
     * Supplies the mc.contextPath and mc.port values read in customize.
     */
    private NodeProperties nodeProperties;

    public TomcatCustomizer(NodeProperties nodeProperties) {
        this.nodeProperties = nodeProperties;
    }

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        try {
            // Binding to the address that localhost resolves to keeps the server from listening on
            // other network interfaces.
            factory.setAddress(InetAddress.getByName("localhost"));
        } catch (UnknownHostException e) {
            // If localhost cannot be resolved, customization aborts with an unchecked exception.
            throw new IllegalStateException("Could not bind to localhost", e);
        }

        factory.setContextPath(nodeProperties.getValue("mc.contextPath"));
        // mc.port must be a decimal integer. A missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        factory.setPort(Integer.parseInt(nodeProperties.getValue("mc.port")));
        factory.setShutdown(Shutdown.GRACEFUL);
    }
}
