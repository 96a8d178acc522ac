/*
 * Checks the order of checks in GridTopologyResourceController without a database. The read
 * repository is an anonymous class where only the key "taken" exists, and the write repository is
 * null. Both tests pass a site with JPD id "bad", so getting the conflict or not-found exception
 * shows the key check runs before any site validation.
 */
package org.jalrenor.mc.gridtopology;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.gridtopology.errors.GridTopologyConflictException;
import org.jalrenor.mc.gridtopology.errors.GridTopologyNotFoundException;
import org.jalrenor.mc.gridtopology.model.GridTopology;
import org.jalrenor.mc.gridtopology.model.GridTopologyStats;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologyRequest;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologySiteRequest;
import org.jalrenor.mc.gridtopology.pub.v1.GridTopologyUpdateRequest;
import org.jalrenor.mc.gridtopology.repository.GridTopologyReadRepository;
import org.junit.jupiter.api.Test;

class GridTopologyResourceControllerTest {

    /** Knows one key, "taken"; the write repository is never reached. */
    private final GridTopologyController controller = new GridTopologyController();

    /**
     * Every finder answers empty and getStats answers null. Only existsByKey can be true, and only
     * for "taken".
     */
    static class GridTopologyController extends GridTopologyResourceController {
        GridTopologyController() {
            super(new GridTopologyReadRepository() {
                public GridTopologyStats getStats() { return null; }
                public List<GridTopology> findAll() { return List.of(); }
                public Optional<GridTopology> findById(Long id) { return Optional.empty(); }
                public Optional<GridTopology> findByKey(String key) { return Optional.empty(); }
                public boolean exists(Long id) { return false; }
                public boolean existsByKey(String key) { return "taken".equals(key); }
            }, null);
        }
    }

    /**
     * A site whose JPD id is "bad". If site validation ran first, it would fail here instead of on
     * the key.
     */
    private static final List<GridTopologySiteRequest> BAD_SITES = List.of(new GridTopologySiteRequest("bad", null));

    @Test
    void conflictBeforeSiteValidation() {
        assertThrows(GridTopologyConflictException.class,
                () -> controller.create(new GridTopologyRequest("taken", "n", null, null, BAD_SITES)));
    }

    @Test
    void notFoundBeforeUpdate() {
        assertThrows(GridTopologyNotFoundException.class,
                () -> controller.update("absent", new GridTopologyUpdateRequest("n", null, null, BAD_SITES)));
    }
}
