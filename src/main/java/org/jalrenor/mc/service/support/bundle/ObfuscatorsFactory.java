package org.jalrenor.mc.service.support.bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.function.UnaryOperator;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.persistence.entity.LicenseBucket;
import org.jalrenor.mc.persistence.entity.ManagedLicense;
import org.jalrenor.mc.support.bundle.collector.obfuscator.YamlObfuscator;

/**
 * Factory for the obfuscators used in Support Bundle.
 */
@UtilityClass
class ObfuscatorsFactory {
    static final String OBFUSCATED_VALUE = "*****";

    static UnaryOperator<ObjectNode> getProxyObfuscator() {
        return proxy -> {
            obfuscateProperty(proxy, "username");
            obfuscateProperty(proxy, "password");
            return proxy;
        };
    }

    /**
     * The field is replaced only when the key already exists, so a proxy without credentials gains
     * no new fields.
     */
    private static void obfuscateProperty(ObjectNode objectNode, String propertyName) {
        if (objectNode.has(propertyName)) {
            objectNode.set(propertyName, new TextNode(OBFUSCATED_VALUE));
        }
    }

    /**
     * Both fields are overwritten unconditionally, even when they were null, and the caller's
     * entity is changed.
     */
    static UnaryOperator<ManagedLicense> getManagedLicenseObfuscator() {
        return managedLicense -> {
            managedLicense.setLicenseHash(OBFUSCATED_VALUE);
            managedLicense.setLicenseKey(OBFUSCATED_VALUE);
            return managedLicense;
        };
    }

    static UnaryOperator<LicenseBucket> getLicenseBucketObfuscator() {
        return licenseBucket -> {
            licenseBucket.setSignature(OBFUSCATED_VALUE);
            return licenseBucket;
        };
    }

    static YamlObfuscator getYamlObfuscator() {
        NodeProperties nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
        return new YamlObfuscator(nodeProperties.sensitiveSuffixes());
    }

    static UnaryOperator<ObjectNode> noObfuscation() {
        return UnaryOperator.identity();
    }
}
