package oracle.dbtools.parser.json;

/**
 * The error of a JSON-RPC response: code, message (already JSON-escaped) and the data it is about.
 */
public class ResponseError {
    public final int code;
    public final String message;
    public final Object data;

    public ResponseError(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String toJson() {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\""
                + (data == null ? "" : ",\"data\":\"" + Util.sugarcoatText(data.toString()) + "\"") + "}";
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
