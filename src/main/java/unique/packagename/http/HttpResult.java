/*
 * Carries a call's outcome code plus either string data, a message text or a string resource id,
 * with an optional exception. Each constructor sets only its own fields; the others stay null or
 * 0.
 */
package unique.packagename.http;

public class HttpResult {

    public enum ResultCode {
        OK,
        FAIL,
        VERIFICATION_FAIL
    }

    private ResultCode code;
    private Exception error;
    private String message;
    private String[] data;

    /**
     * Holds a string resource id in the shown callers, not an HTTP status; 0 when unset.
     */
    private int errorCode;

    public HttpResult(ResultCode code, String[] data) {
        this.code = code;
        setData(data);
    }

    public HttpResult(ResultCode code, String message, Exception error) {
        this.code = code;
        this.message = message;
        this.error = error;
    }

    public HttpResult(ResultCode code, int errorCode, Exception error) {
        this.code = code;
        this.errorCode = errorCode;
        this.error = error;
    }

    public ResultCode getCode() {
        return code;
    }

    public Exception getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }
}
