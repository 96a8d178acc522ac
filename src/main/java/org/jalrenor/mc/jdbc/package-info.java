/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.mc.jdbc;

import javax.annotation.ParametersAreNonnullByDefault;
