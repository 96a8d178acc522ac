package org.jalrenor.mc.service.support.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;

import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.jalrenor.mc.support.bundle.collector.obfuscator.YamlObfuscator;
import org.junit.jupiter.api.Test;

class MaskingRulesTest {

    @Test
    void yamlValuesOfSensitiveKeysAreMasked() {
        String yaml = String.join("\n",
                "shared:",
                "  database:",
                "    username: mc",
                "    password: secret-value   # kept out",
                "    Master_Key: \"abc\"",
                "  security:",
                "    joinToken: xyz",
                "    tokens:",
                "      - item",
                "  keyboard: stays",
                "# password: in a comment",
                "");
        assertEquals(String.join("\n",
                "shared:",
                "  database:",
                "    username: mc",
                "    password: *****",
                "    Master_Key: *****",
                "  security:",
                "    joinToken: *****",
                "    tokens:",
                "      - item",
                "  keyboard: stays",
                "# password: in a comment",
                ""), new YamlObfuscator(Set.of("password", "secret", "token", "key")).apply(yaml));
    }

    @Test
    void proxyCredentialsAreMaskedOnlyWhenPresent() {
        ObjectNode proxy = new ObjectMapper().createObjectNode().put("host", "h").put("username", "u").put("password", "p");
        ObjectNode anonymous = new ObjectMapper().createObjectNode().put("host", "h");

        assertEquals("{\"host\":\"h\",\"username\":\"*****\",\"password\":\"*****\"}",
                ObfuscatorsFactory.getProxyObfuscator().apply(proxy).toString());
        assertFalse(ObfuscatorsFactory.getProxyObfuscator().apply(anonymous).has("password"));
    }

    @Test
    void licenseHashesKeysAndBucketSignaturesAreMasked() {
        ManagedLicense license = ManagedLicense.defaultBuilder().licenseHash("hash").licenseKey("key").build();
        LicenseBucket bucket = new LicenseBucket();
        bucket.setSignature("signature");

        ObfuscatorsFactory.getManagedLicenseObfuscator().apply(license);
        ObfuscatorsFactory.getLicenseBucketObfuscator().apply(bucket);

        assertEquals("*****", license.getLicenseHash());
        assertEquals("*****", license.getLicenseKey());
        assertEquals("*****", bucket.getSignature());
    }
}
