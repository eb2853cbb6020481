package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;

/**
 * A privilege a client may be granted, with the roles that hold it.
 */
public record Scope(BigDecimal id, String name, List<String> roles, String label, String description) {
}
