/*
 * Declares the conversion from the stored JpdLicense row to the license model, taking the model's
 * jpdId from jpdIdRef. INSTANCE is the shared mapper.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
interface JpdLicenseMapper {
    JpdLicenseMapper INSTANCE = Mappers.getMapper(JpdLicenseMapper.class);

    @Mapping(source = "jpdIdRef", target = "jpdId")
    org.jalrenor.mc.license.JpdLicense map(JpdLicense jpdLicense);
}
