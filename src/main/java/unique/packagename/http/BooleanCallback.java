package unique.packagename.http;

/**
 * Callback receiving a boolean result.
 */
public interface BooleanCallback {

    /**
     * The argument is a boxed Boolean, so it may be null.
     */
    void onResult(Boolean success);
}
