package oracle.dbtools.http.errors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An error that ends a request with an HTTP status code. Its message is the text of its reasons (null
 * when it has none), so no detail of a cause reaches the client.
 */
public abstract class ServletResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;
    private final transient List<Reason> reasons;

    protected ServletResponseException(int statusCode, Throwable cause, Reason... reasons) {
        super(message(reasons), cause);
        this.statusCode = statusCode;
        this.reasons = reasons == null ? Collections.emptyList() : Arrays.asList(reasons.clone());
    }

    public int statusCode() {
        return statusCode;
    }

    public List<Reason> reasons() {
        return Collections.unmodifiableList(reasons);
    }

    private static String message(Reason[] reasons) {
        if (reasons == null || reasons.length == 0) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Reason reason : reasons) {
            b.append(b.length() > 0 ? "; " : "").append(reason);
        }
        return b.toString();
    }
}
