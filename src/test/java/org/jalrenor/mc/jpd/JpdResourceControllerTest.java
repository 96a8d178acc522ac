package org.jalrenor.mc.jpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ws.rs.BadRequestException;

import org.jalrenor.primitives.JpdId;
import org.junit.jupiter.api.Test;

class JpdResourceControllerTest {

    /** Only the home JPD id is known; any other collaborator used would fail with a NullPointerException. */
    private final JpdResourceController<String, ChangeRequest> controller =
            new JpdResourceController<>(null, null, null, null, null, null, () -> JpdId.of(7), null, null);

    @Test
    void credentialRules() {
        // Exactly one kind of credential is accepted. Both and none fail on register, and both
        // fail on update.
        ChangeRequest both = ChangeRequest.builder().url("http://x/").token("t").username("u").password("p").build();
        ChangeRequest none = ChangeRequest.builder().url("http://x/").build();
        assertThrows(BadRequestException.class, () -> controller.register(both, r -> r, j -> ""));
        assertThrows(BadRequestException.class, () -> controller.register(none, r -> r, j -> ""));
        assertThrows(BadRequestException.class, () -> controller.update(both, "JPD-1", r -> r));
    }

    @Test
    void homeJpdCannotBeDeleted() {
        // JPD-7 matches the home id from the supplier, so the request is refused before any null
        // collaborator is touched.
        BadRequestException e = assertThrows(BadRequestException.class, () -> controller.deleteJpd("JPD-7"));
        assertEquals("Cannot delete home JPD", e.getMessage());
    }
}
