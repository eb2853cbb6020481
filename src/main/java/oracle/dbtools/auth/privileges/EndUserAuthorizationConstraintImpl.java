package oracle.dbtools.auth.privileges;

import java.util.List;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A privilege an end user grants to a client, shown to the user under its label and description.
 */
public class EndUserAuthorizationConstraintImpl extends PrivilegeConstraintImpl {
    private final Translatable label;
    private final Translatable description;

    public EndUserAuthorizationConstraintImpl(final String name, final List<String> roles, final Translatable label,
            final Translatable description, final AuthenticationChallenge[] challenges) {
        super(name, roles, challenges);
        this.label = label;
        this.description = description;
    }

    public Translatable label() {
        return label;
    }

    public Translatable description() {
        return description;
    }
}
