package org.jalrenor.mc.jpd.utils;

import jakarta.ws.rs.BadRequestException;

import java.text.MessageFormat;

import org.jalrenor.primitives.JpdId;

public final class JpdIdHelper {

    private JpdIdHelper() {
    }

    /**
     * Rejects a text that is not of the form JPD-&lt;number&gt; with 400.
     */
    public static JpdId requireValidJpdId(String jpdId) {
        // Returns only a parsed id. The rejected text is echoed in the 400 message.
        return JpdId.parse(jpdId).orElseThrow(() -> new BadRequestException(
                MessageFormat.format("Invalid JPD id: {0}", jpdId)));
    }
}
