/*
 * Shows one plan and lets the user buy it. onCreate reads id, name, price and active flag from the
 * extras PlansActivity puts on the intent. It then wires the row listeners and both callbacks and
 * starts GetPlanTask, whose reply fills the list of names. The buy row asks for confirmation and
 * then runs BuyPlanTask. Its callback shows a toast or dialog for known errors; on success it
 * marks the plan active and asks for a balance refresh.
 */
package unique.packagename.features.plans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.TrackedListActivity;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.balance.BalanceProvider.BalanceTrigger;
import unique.packagename.features.plans.tasks.BuyPlanTask;
import unique.packagename.features.plans.tasks.GetPlanTask;
import unique.packagename.features.plans.tasks.PlanCallback;
import unique.packagename.widget.TitleBar;

import com.jalvatra.util.LogFacade;

public class PlanInfoActivity extends TrackedListActivity {
	
	/**
	 * Also compared with the id in a purchase response, so that only a reply for this plan counts.
	 */
	int planId;
	private String planName;
	private double planPrice;
	private boolean active;
	private RelativeLayout buyRow;
	private TitleBar titleBar;
	private TextView priceView;
	private TextView buyNowText;
	/**
	 * Created in initListeners; the confirm button reads it when tapped.
	 */
	PlanCallback purchaseCallback;
	private RelativeLayout termsRow;
	/**
	 * The activity itself, kept so that inner listeners can build dialogs, toasts and the adapter.
	 */
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_info_activity);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The keys must match PlansActivity.onItemClick; missing keys give 0, null or false, and
		// an intent without extras throws here.
		this.planId = extras.getInt("key_id");
		this.planName = extras.getString("key_name");
		this.planPrice = extras.getDouble("key_price");
		this.active = extras.getBoolean("key_active");
		
		buyRow = (RelativeLayout) findViewById(R.id.plan_info_row_buy_click_receiver);
		titleBar = (TitleBar) findViewById(R.id.plan_info_name);
		priceView = (TextView) findViewById(R.id.plan_info_row_value);
		buyNowText = (TextView) findViewById(R.id.plan_info_buynow_text);
		termsRow = (RelativeLayout) findViewById(R.id.plan_terms_row);
		context = this;
		
		if(this.active) {
			buyNowText.setText(R.string.plan_info_plan_active);
		}
		// setOnClickListener makes the row clickable, so it runs before an active plan's row is
		// made unclickable.
		initListeners();
		if(this.active) {
			buyRow.setClickable(false);
		}
		// The cast drops the fraction, so 9.99 shows as "9$".
		priceView.setText((int)this.planPrice + "$");
		titleBar.setLabel(this.planName);
		// detailCallback is assigned inside initListeners, so the task must start after that call
		// or it would receive null.
		new GetPlanTask(detailCallback, planId).execute();
	
	}
	
	private void initListeners() {
		buyRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setMessage("Please confirm"); 
				alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog,int whichButton) {
						// Runs with this screen's planId and reports to purchaseCallback.
						new BuyPlanTask(purchaseCallback, planId, context).execute();
				}});
				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {  
				// Cancel does nothing beyond dismissing the dialog.
				public void onClick(DialogInterface dialog,int whichButton) {
			  
				}});
				alert.show();
			}
		});
		detailCallback = new PlanCallback() {
			
			@Override
			public void onError(String arg) {
			}

			@Override
			public void onSuccess(String arg) {
				LogFacade.debug("xxxA Single =" + arg);
				try {
					List<String> planNames = new ArrayList<String>();
					// Expects an object whose "tp" array holds entries with "n"; on a parse error
					// the trace is printed and no adapter is set.
					JSONObject mainObject = new JSONObject(arg);
					JSONArray array = mainObject.getJSONArray("tp");
					for (int i = 0; i < array.length(); i++) {
						JSONObject planDescr = array.getJSONObject(i);
						planNames.add(planDescr.getString("n"));
					}
					PlanInfoAdapter planAdapter = new PlanInfoAdapter(context, planNames);
					setListAdapter(planAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		purchaseCallback = new PlanCallback() {
			
			@Override
			public void onError(String arg) {
				// arg must be a numeric string or parseInt throws NumberFormatException; 999 shows
				// a toast, 442 shows a dialog, and other codes are ignored.
				int errNo = Integer.parseInt(arg);
				switch (errNo) {
				case 999:
					showToast(getString(R.string.plan_info_cannot_connect_with_server));
					break;
				case 442:
					showDialog(getString(R.string.plan_info_not_enough_money));
					break;

				default:
					break;
				}
			}

			@Override
			public void onSuccess(String arg) {
				try {
					JSONObject jsonObject = new JSONObject(arg);
					int planId = jsonObject.getInt("id");
					// A reply for a different id is ignored without any message.
					if(PlanInfoActivity.this.planId==planId) {
						showDialog("Transaction has been accomplished");
						buyNowText.setText(R.string.plan_info_plan_active);
						// A refresh-triggered balance check with an empty second argument.
						VippieApplication.getFeatures().getBalanceProvider().check(BalanceTrigger.REFRESH, "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		
		termsRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				openTermsPage();
				
			}
		});
	}
	
	private void openTermsPage() {
		// Shows the terms URL from resources in SimpleWebView.
		String url = getString(R.string.plan_info_terms_uri);
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setUrl(intent, url);
		SimpleWebView.setFlag(intent, true);
		startActivity(intent);
	}
	
	private void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A single OK button whose handler is empty, so it only dismisses.
	 */
	private void showDialog(String text) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(text); 
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog,int whichButton) {
		}});
		alert.show();		
	}
	
	/**
	 * Assigned in initListeners and passed to GetPlanTask in onCreate.
	 */
	private PlanCallback detailCallback;

}
