package oracle.dbtools.oauth;

import java.math.BigDecimal;

import oracle.dbtools.oauth.OAuthProviderImpl.Status;

/**
 * A user's approval of a client, and the pending approval it was made through, if any.
 */
public class OAuthApproval {
    private final Status status;
    private final BigDecimal id;
    private final String username;
    private BigDecimal pendingId;

    public OAuthApproval(Status status, BigDecimal id, String username) {
        this.status = status;
        this.id = id;
        this.username = username;
    }

    /** The status, or null when the user has no approval of the client. */
    public Status getStatus() {
        return status;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public BigDecimal getPendingId() {
        return pendingId;
    }

    public void setPendingId(BigDecimal pendingId) {
        this.pendingId = pendingId;
    }

    @Override
    public String toString() {
        return "approval " + id + " (" + status + ") of " + username + (pendingId == null ? "" : ", pending " + pendingId);
    }
}
