package unique.packagename.features.profile;

import android.content.DialogInterface;

/**
 * Needed for clearing field progressDialog after dismiss
 * 
 */
class DidNumberDismissListener implements DialogInterface.OnDismissListener {

	/**
	 * The activity holding the dialog.
	 */
	UserDidNumberActivity outer;

	DidNumberDismissListener(UserDidNumberActivity btn) {
		this.outer = btn;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Drops the activity's reference to the dismissed dialog.
		outer.progressDialog = null;
	}

}
