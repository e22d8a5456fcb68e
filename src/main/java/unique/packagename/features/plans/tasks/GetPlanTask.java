/*
 * Requests one plan. The base "m" parameter, here "getPlan", is joined by "pm" carrying JSON with
 * the plan id, so planId 7 sends m=getPlan and pm={"id":7}.
 */
package unique.packagename.features.plans.tasks;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlanTask extends PlansAsyncTask {

	protected int planId;

	public GetPlanTask(PlanCallback listener, int planId) {
		super(listener);
		this.planId = planId;
	}

	@Override
	protected String getApiMethod() {
		return "getPlan";
	}

	@Override
	protected List<NameValuePair> buildParams() {
		List<NameValuePair> nvp = super.buildParams();
		JSONObject json = new JSONObject();
		try {
			json.put("id", planId);
			nvp.add(new BasicNameValuePair("pm", json.toString()));
			return nvp;
		} catch (JSONException e) {
			// A null list makes the base task answer "001" without sending any request.
			Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", e);
			return null;
		}
	}

}
