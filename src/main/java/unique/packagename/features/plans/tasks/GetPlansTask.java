/*
 * Fetches the plan list, sending only the base "m" parameter set to "getPlans", while a progress
 * dialog is on screen. Back cancels the task, but outside touches do not. The dialog is shown in
 * onPreExecute and dismissed in deliverResult before the base routing passes the reply on.
 */
package unique.packagename.features.plans.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import unique.packagename.R;

public class GetPlansTask extends PlansAsyncTask {

	private ProgressDialog progressDialog;
	private Context context;

	public GetPlansTask(PlanCallback listener, Context context) {
		super(listener);
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelTask();
			}
		});

		progressDialog.setMessage(context
				.getString(R.string.profile_progress_message));
		progressDialog.show();
	}

	protected void cancelTask() {
		// Passing true lets a blocked request be interrupted. After cancel, AsyncTask skips
		// onPostExecute, so the listener gets no callback.
		cancel(true);
	}

	@Override
	protected void deliverResult(String result) {
		progressDialog.dismiss();
		super.deliverResult(result);
	}

	@Override
	protected String getApiMethod() {
		return "getPlans";
	}
}
