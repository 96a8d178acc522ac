package org.jalrenor.mc.support.bundle.api.pub;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;

public interface SupportBundleService {

    /**
     * Writes the bundle of the config's id to the work folder and returns a stream over it; the
     * file stays until {@link #delete(String)}.
     */
    InputStream generateBundle(SupportBundleConfig bundleConfig, ServiceId artifactoryServiceId) throws IOException;

    void delete(String bundleId) throws IOException;

    /**
     * When true, the resource refuses both generating and deleting bundles.
     */
    boolean isSaas();
}
