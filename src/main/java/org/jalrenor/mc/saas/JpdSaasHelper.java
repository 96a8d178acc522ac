package org.jalrenor.mc.saas;

import java.text.MessageFormat;

import lombok.RequiredArgsConstructor;

import org.jalrenor.primitives.JpdId;

/**
 * A SaaS request may act only on SaaS JPDs, any other request only on the other JPDs.
 */
@RequiredArgsConstructor
public class JpdSaasHelper {
    private final JpdSaasRepository jpdSaasRepository;
    private final SaasRequestChecker saasRequestChecker;

    public boolean isSaasRequest() {
        return saasRequestChecker.isSaas();
    }

    public void checkSaas(JpdId jpdId) {
        // Fails in both directions: a SaaS request on a non-SaaS JPD, and a non-SaaS request on a
        // SaaS JPD.
        if (isSaasRequest() != jpdSaasRepository.isSaasJpd(jpdId)) {
            throw new McSaasException(MessageFormat.format("JPD {0} is not available for this request", jpdId));
        }
    }
}
