// Stands for the maker's common library: the rolling policy of the service logs; here logback's
// fixed-window policy (archive pattern with %i).
package org.jalrenor.common.logging.logback.rolling;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;

public class FixedWindowWithDateRollingPolicy extends FixedWindowRollingPolicy {
}
