/*
 * Answers whether a JPD is SaaS by reading the saas column of its mc_jpd row inside a database
 * job.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.saas.JpdSaasRepository;
import org.jalrenor.primitives.JpdId;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdSaasRepositoryFacade implements JpdSaasRepository {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    public JpdSaasRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner());
    }

    @Override
    public boolean isSaasJpd(JpdId jpdId) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            Boolean saas = new JdbcOperations(connection).queryForObject("SELECT saas FROM mc_jpd WHERE jpd_id = ?",
                    SqlParameters.of(jpdId.getKey()), (rs, rowNum, startColumn) -> rs.getBoolean(startColumn));
            // Boolean.TRUE.equals treats a null result as false instead of failing on unboxing.
            // getBoolean already turns a SQL NULL column into false.
            return Boolean.TRUE.equals(saas);
        });
    }
}
