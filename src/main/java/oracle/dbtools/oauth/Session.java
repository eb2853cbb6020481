package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * A user's OAuth session: its id and the state (the principal) it was created with.
 */
public record Session(BigDecimal id, String state) {
}
