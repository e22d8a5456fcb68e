package unique.packagename.http;

/**
 * Thread that reports its result through a {@link BooleanCallback}.
 */
public class ListenerThread extends Thread {
    /**
     * This is null until setCallback is called. Subclasses report through it.
     */
    protected BooleanCallback callback;

    public void setCallback(BooleanCallback callback) {
        this.callback = callback;
    }
}
