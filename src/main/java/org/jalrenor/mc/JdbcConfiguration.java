/*
 * Spring configuration that builds a named-parameter JDBC template and a transaction manager over
 * the one injected DataSource. It also scans the jdbc package for more components.
 */
package org.jalrenor.mc;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@ComponentScan("org.jalrenor.mc.jdbc")
@RequiredArgsConstructor
public class JdbcConfiguration {

    /**
     * Set by the Lombok-generated constructor. Both beans share this DataSource, so template calls
     * made inside transactions run by the manager use the same transactional connection.
     */
    private final DataSource dataSource;

    @Bean
    public NamedParameterJdbcTemplate operations() {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    @Bean
    public PlatformTransactionManager transactionManager() {
        return new DataSourceTransactionManager(dataSource);
    }
}
