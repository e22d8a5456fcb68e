package unique.packagename.features.plans.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class BuyPlanTask extends GetPlanTask {

	private Context context;
	private ProgressDialog progressDialog;

	public BuyPlanTask(PlanCallback listener, int planId, Context context) {
		super(listener, planId);
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		// The parent classes show no dialog, so only this one appears.
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, null,
				context.getString(R.string.please_wait));
	}

	@Override
	protected String getApiMethod() {
		return "buyPlan";
	}

	/**
	 * This replaces the base rule. An empty reply becomes "999", and an all-digit reply is a
	 * failure code. For example "001" and "999" go to onError, while "{...}" goes to onSuccess.
	 */
	@Override
	protected void deliverResult(String result) {
		progressDialog.dismiss();

		if (StringUtils.isEmpty(result)) {
			result = "999";
		}

		LogFacade.debug("xxxA Buy result is =" + result);

		if (listener != null) {
			if (!isNumeric(result)) {
				listener.onSuccess(result);
			} else {
				listener.onError(result);
			}

		}

	}

	/**
	 * The whole string must be digits, so "-5" or "12a" count as success.
	 */
	private boolean isNumeric(String string) {
		return string.matches("\\d+");
	}

}
