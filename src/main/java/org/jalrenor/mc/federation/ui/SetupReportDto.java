/*
 * Collects setup operation results in the order added. The list is final and only changed in
 * place, so @Data generates a getter for it but no setter.
 */
package org.jalrenor.mc.federation.ui;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SetupReportDto {
    private final List<SetupOperationResultDto> operations = new ArrayList<>();
}
