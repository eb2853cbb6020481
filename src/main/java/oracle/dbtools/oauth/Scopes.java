/*
 * Builds Scope records for clients, with each role list copied.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the {@link Scope}s of clients.
 */
@Provides
public class Scopes {
    @Inject
    Scopes() {
    }

    public Scope scope(BigDecimal id, String name, List<String> roles, String label, String description) {
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or a null role.
        return new Scope(id, name, List.copyOf(roles), label, description);
    }
}
