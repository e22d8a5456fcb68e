/*
 * Callback given a DidNumber; DidAddForwarder implements it for the number list.
 */
package unique.packagename.features.did;

public interface DidAddListener {
    void onDidAdded(DidNumber did);
}
