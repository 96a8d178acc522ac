/**
 * Treats method parameters in this package as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.mc.jdbc.repository;

import javax.annotation.ParametersAreNonnullByDefault;
