/*
 * Lists the plans and opens PlanInfoActivity for the tapped one. onCreate sets the layout and the
 * terms row click. onResume reloads through GetPlansTask, so every return to the screen fetches
 * again. A successful reply is parsed into Plan objects, put into a new PlansAdapter and given the
 * item click listener. Errors are ignored, which leaves any earlier list in place.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.TrackedListActivity;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.tasks.GetPlansTask;
import unique.packagename.features.plans.tasks.PlanCallback;

import com.jalvatra.util.LogFacade;

public class PlansActivity extends TrackedListActivity implements AdapterView.OnItemClickListener {

	private PlansAdapter plansAdapter;
	private Context context;
	private AdapterView.OnItemClickListener itemClickListener;
	private RelativeLayout termsRow;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogFacade.info("PlansActivity onCreate");
		setContentView(R.layout.plansactivity);
		context = this;
		// The activity is its own item listener; keeping it in a field lets the anonymous callback
		// attach it.
		itemClickListener = this;
		termsRow = (RelativeLayout)findViewById(R.id.plan_terms_row);
		setupTermsClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadPlans();
	}

	private void setupTermsClick() {
		termsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openTermsPage();
			}
		});
	}

	private void openTermsPage() {
		String url = getString(R.string.plan_terms_uri);
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setUrl(intent, url);
		SimpleWebView.setFlag(intent, true);
		startActivity(intent);
	}

	private void loadPlans() {
		new GetPlansTask(new PlanCallback() {

			@Override
			public void onError(String arg) {

			}

			@Override
			public void onSuccess(String arg) {
				// Every key is required: one missing or mistyped field throws, the whole reply is
				// dropped, and only a warning is logged.
				try {
					List<Plan> plans = new ArrayList<Plan>();
					JSONArray jsonArray = new JSONArray(arg);
					for (int i = 0; i < jsonArray.length(); i++) {
						Plan plan = new Plan();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						plan.setName(jsonObject.getString("n"));
						plan.setDescription(jsonObject.getString("ds"));
						plan.setId(jsonObject.getInt("id"));
						plan.setPeriodNumber(jsonObject.getInt("pn"));
						// "pc" becomes price, but the detail screen is given "sc" instead.
						plan.setPrice(jsonObject
								.getDouble("pc"));
						plan.setSubscriptionCost(jsonObject.getDouble("sc"));
						plan.setActive(jsonObject.getBoolean("a"));
						plan.setAvailable(jsonObject.getBoolean("av"));
						plan.setExtra(jsonObject.getString("ex"));
						plans.add(plan);
					}
					// Each load builds a fresh adapter that replaces the previous one.
					plansAdapter = new PlansAdapter(plans, context);
					setListAdapter(plansAdapter);
					// Item clicks can only arrive after this, so onItemClick always sees a
					// PlansAdapter.
					getListView().setOnItemClickListener(itemClickListener);
				} catch (JSONException e1) {
					LogFacade.warning("Error while parsing response Plan JSON",
							e1);
				}

			}
		}, getContext()).execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Plan plan = (Plan) getListAdapter().getItem(position);
		Intent intent = new Intent(this, PlanInfoActivity.class);
		intent.putExtra("key_id", plan.getId());
		intent.putExtra("key_name", plan.getName());
		// Subscription cost goes in as key_price, and PlanInfoActivity shows it truncated to whole
		// units.
		intent.putExtra("key_price", plan.getSubscriptionCost());
		intent.putExtra("key_active", plan.isActive());
		startActivity(intent);
	}

}
