package unique.packagename.features.profile;

import android.content.DialogInterface;

/**
 * Needed for clearing field alerDialog after dismiss
 * 
 */
class DidNumberDismissListener implements DialogInterface.OnDismissListener {

	/**
	 * Enclosing click handler, kept so that dismissing the dialog can reach the activity.
	 */
	UserDidNumberActivity$4 outer;

	DidNumberDismissListener(UserDidNumberActivity$4 btn) {
		this.outer = btn;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Drops the activity's reference to the dismissed dialog.
		outer.activity.alertDialog = null;
	}

}
