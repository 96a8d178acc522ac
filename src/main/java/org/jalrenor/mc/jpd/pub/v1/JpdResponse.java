/*
 * Builds the snake_case JSON view of a stored Jpd.
 */
package org.jalrenor.mc.jpd.pub.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;
import java.util.TreeSet;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JpdResponse {
    String id;
    String name;
    String url;
    boolean legacy;
    boolean saas;
    Set<String> tags;

    /**
     * The numeric key is turned into its JpdId text. The tags are copied into a TreeSet so they
     * are written in sorted order. Null tags become an empty set rather than a JSON null.
     */
    public static JpdResponse of(Jpd jpd) {
        return JpdResponse.builder()
                .id(JpdId.of(jpd.getId()).getValue())
                .name(jpd.getName())
                .url(jpd.getUrl())
                .legacy(jpd.isLegacy())
                .saas(jpd.isSaas())
                .tags(jpd.getTags() == null ? Set.of() : new TreeSet<>(jpd.getTags()))
                .build();
    }
}
