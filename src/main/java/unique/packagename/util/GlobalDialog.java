/*
 * Shows a dialog from code that has no activity at hand, by starting this activity and letting it
 * build the dialog. launch stores the creator under a new id in a static map and passes that id in
 * the start intent. onCreate takes the creator out by id, then builds and shows the dialog with
 * this activity as its context. The activity finishes when the dialog is dismissed, or at once
 * when no creator is found.
 */
package unique.packagename.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.VippieApplication;

/**
 * In normal Activity we should trigger the act
 * but for this we need to run an activity
 */
public class GlobalDialog extends BaseActivity {

	public static interface DialogCreator {
		public Dialog createDialog(Context context);
		public DialogInterface.OnDismissListener getDismissListener();
	}

	private static final SparseArray<DialogCreator> creators = new SparseArray<DialogCreator>();
	/**
	 * Ids start at 1, so the -1 default never clashes with a registered id.
	 */
	private static int nextId = 0;

	private static synchronized int generateId() { return ++nextId; }

	/**
	 * Execute something that requires a dialog
	 * but dialog must be attached to a context
	 * we dont always have one
	 */
	public static void launch(DialogCreator creator) {
		launch(creator, VippieApplication.getAppContext(), true);
	}

	public static void launch(DialogCreator creator, Context context, boolean reuseTask) {
		int id = register(creator);
		Intent start = new Intent(context, GlobalDialog.class);
		// Required when starting from a non-activity context, such as the application context used
		// by the one-argument launch.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!reuseTask){
			// Together with NEW_TASK, this opens a separate task each time instead of bringing an
			// existing one forward.
			start.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		start.putExtra("id", id);
		context.startActivity(start);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleStartIntent(getIntent());
	}

	private void handleStartIntent(Intent intent) {
		int id = intent.getIntExtra("id", -1);
		LogFacade.verbose("GlobalDialog handleStartIntent id: " + id);
		if (id != -1) {
			// The creator is removed when taken, so it is used once; a recreated activity with the
			// same intent finds nothing and finishes.
			DialogCreator creator = takeCreator(id);
			if (creator != null) {
				final Dialog d = creator.createDialog(this);
				attachDismissListener(creator, d);

				LogFacade.verbose("GlobalDialog showing dialog id: " + id);
				d.show();
				return;
			} else {
				LogFacade.warning("GlobalDialog creator with specified id not found: " + id);
			}
		}
		finish();
	}

	private void attachDismissListener(DialogCreator creator, Dialog d) {
		DialogInterface.OnDismissListener dismissListener = creator.getDismissListener();
		d.setOnDismissListener(new ChainedDismissListener(dismissListener));
	}

	private class ChainedDismissListener implements DialogInterface.OnDismissListener {
		private DialogInterface.OnDismissListener delegate;

		public ChainedDismissListener(DialogInterface.OnDismissListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (delegate != null) { delegate.onDismiss(dialog); }
			// The caller's listener runs first, and then the host activity closes.
			finish();
		}
	}

	private static synchronized int register(DialogCreator creator) {
		int id = generateId();
		creators.put(id, creator);
		return id;
	}

	private static synchronized DialogCreator takeCreator(int id) {
		DialogCreator result = creators.get(id);
		if (result != null) creators.remove(id);
		return result;
	}
}
