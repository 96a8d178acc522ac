/*
 * Copies a stored JpdLicense into the license model one field at a time.
 */
package org.jalrenor.mc.jdbc.repositories;

class JpdLicenseMapperImpl implements JpdLicenseMapper {

    @Override
    public org.jalrenor.mc.license.JpdLicense map(JpdLicense jpdLicense) {
        if ( jpdLicense == null ) {
            return null;
        }

        org.jalrenor.mc.license.JpdLicense.JpdLicenseBuilder jpdLicense1 = org.jalrenor.mc.license.JpdLicense.builder();

        jpdLicense1.jpdId( jpdLicense.getJpdIdRef() );
        jpdLicense1.validThrough( jpdLicense.getValidThrough() );
        // The type crosses between the two enums by name. Each name here must also exist in
        // org.jalrenor.mc.license.LicenseType, or valueOf throws IllegalArgumentException. A null
        // type is left unset.
        if ( jpdLicense.getType() != null ) {
            jpdLicense1.type( org.jalrenor.mc.license.LicenseType.valueOf( jpdLicense.getType().name() ) );
        }
        jpdLicense1.licensedTo( jpdLicense.getLicensedTo() );
        jpdLicense1.licenseHash( jpdLicense.getLicenseHash() );
        jpdLicense1.nodeId( jpdLicense.getNodeId() );

        return jpdLicense1.build();
    }
}
