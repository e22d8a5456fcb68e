/*
 * Links the number list's add callback to the activity: each added number is wrapped in a Runnable
 * posted to the activity's handler, which then opens the remove dialog for it.
 */
package unique.packagename.features.did;

// Hands an added number to the activity through its handler.
class DidAddForwarder implements DidAddListener {
    final AreaListUpdater parent;

    DidAddForwarder(AreaListUpdater parent) {
        this.parent = parent;
    }

    public void onDidAdded(final DidNumber addedDid) {
        Runnable notifyActivity = new Runnable() {
            final DidAddForwarder forwarder;
            private final DidNumber did;

            {
                this.forwarder = DidAddForwarder.this;
                this.did = addedDid;
            }

            public void run() {
                this.forwarder.parent.activity.showRemoveDialog(this.did);
            }
        };
        // Posting defers showRemoveDialog to the handler's thread instead of running it inside
        // onDidAdded.
        this.parent.activity.handler.post(notifyActivity);
    }
}
