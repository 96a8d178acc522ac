/*
 * Stores whether on-boarding is done as a hidden cluster property named onBoarding.done, holding
 * the text form of the flag ("true" or "false"). The write runs as a named database write job on
 * the data source. Inside the job a ClusterPropertyRepository is built on the job's own
 * connection. The package-private all-args constructor lets the job runner and repository factory
 * be replaced.
 */
package org.jalrenor.mc.jdbc.repositories;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jalrenor.mc.environment.PropertyVisibility;
import org.jalrenor.mc.onboarding.ui.OnBoardingRepository;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class UberOnBoardingRepositoryFacade implements OnBoardingRepository {

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<ClusterPropertyRepository> repositoryFactory;

    public UberOnBoardingRepositoryFacade(DataSource dataSource) {
        // Default wiring: a fresh DatabaseJobRunner, and a factory that builds a
        // ClusterPropertyRepository on the connection it is given.
        this(dataSource, new DatabaseJobRunner(), ClusterPropertyRepository::new);
    }

    @Override
    public void setOnBoardingStatus(boolean done) {
        databaseJobRunner.runJob(dataSource, DatabaseWriteJob.builder()
                .name("Update On-Boarding status")
                .main(connection -> {
                    // The repository is created per job so that it uses the connection the runner
                    // supplies, not one taken separately from the data source.
                    ClusterPropertyRepository clusterPropertyRepository = repositoryFactory.create(connection);
                    ClusterProperty clusterProperty = ClusterProperty.builder()
                            .key("onBoarding.done")
                            .visibility(PropertyVisibility.HIDDEN)
                            .value(Boolean.toString(done))
                            .build();
                    // Done as an update of the existing property; the job's failure handler is set
                    // to RETHROW.
                    clusterPropertyRepository.update(clusterProperty);
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }
}
