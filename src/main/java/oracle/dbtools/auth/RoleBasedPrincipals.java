package oracle.dbtools.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes principals with roles, and turns them into text and back, as an OAuth session stores them:
 * the name on the first line, then one role a line. A principal made elsewhere keeps only its name.
 */
@Provides
public class RoleBasedPrincipals {
    @Inject
    RoleBasedPrincipals() {
    }

    public RoleBasedPrincipal principal(String name, String... roles) {
        return new Principal(name, new LinkedHashSet<>(Arrays.asList(roles)));
    }

    public RoleBasedPrincipal fromString(String text) {
        final String[] lines = text.split("\r?\n");
        return principal(lines[0], Arrays.copyOfRange(lines, 1, lines.length));
    }

    public String toString(RoleBasedPrincipal principal) {
        final StringBuilder text = new StringBuilder(principal.getName());
        if (principal instanceof Principal) {
            for (String role : ((Principal) principal).roles) {
                text.append('\n').append(role);
            }
        }
        return text.toString();
    }

    private static final class Principal implements RoleBasedPrincipal {
        private final String name;
        private final Set<String> roles;

        Principal(String name, Set<String> roles) {
            this.name = name;
            this.roles = Collections.unmodifiableSet(roles);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isUserInRole(String role) {
            return roles.contains(role);
        }

        @Override
        public String toString() {
            return name + " " + roles;
        }
    }
}
