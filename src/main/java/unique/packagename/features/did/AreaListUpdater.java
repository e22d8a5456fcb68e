/*
 * Runnable that rebuilds the activity's number list from a given area list: it makes a
 * NumberListAdapter wired to a DidAddForwarder, sets it on the list view, then asks the activity
 * to refresh.
 */
package unique.packagename.features.did;

import java.util.ArrayList;

// Puts the loaded numbers into the activity's list and refreshes it.
class AreaListUpdater implements java.lang.Runnable {
    final DidActivity activity;

    AreaListUpdater(DidActivity activity, ArrayList areas) {
        this.activity = activity;
        this.areas = areas;
    }

    private final ArrayList areas;

    public void run() {
        DidAddListener addListener = new DidAddForwarder(this);
        this.activity.numberList = new NumberListAdapter(this.activity.context, this.areas, addListener);
        this.activity.numbersList.setAdapter(this.activity.numberList);
        this.activity.refreshNumbers();
    }
}
