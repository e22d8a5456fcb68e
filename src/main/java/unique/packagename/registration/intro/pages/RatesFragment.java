/*
 * Intro page with a skip button that ends the intro and a rates area that opens the rates link
 * from resources. Views are found in onCreateView and wired in onActivityCreated, which keeps the
 * host activity for openRatesLink.
 */
package unique.packagename.registration.intro.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.TrackedFragment;
import unique.packagename.registration.intro.Intro;

public class RatesFragment extends TrackedFragment {
	private LinearLayout skipButton;
	private LinearLayout rates;
	private Activity activity;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state){
		View view = inflater.inflate (R.layout.intro_rates, container, false);
		this.skipButton= (LinearLayout) view.findViewById(R.id.skip);
		// The whole layout area is clickable and opens the rates link.
		this.rates = (LinearLayout) view.findViewById(R.id.rates);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle state){
		LogFacade.info("Fragment rate activity created");
		activity = getActivity();
		bindClicks();
		super.onActivityCreated (state);
	}
	
	private void bindClicks(){
		skipButton.setOnClickListener(new View.OnClickListener() {
			
			// Casts the host to Intro, so skip works only inside that activity.
			@Override
			public void onClick(View v) {
				((Intro)getActivity()).finishIntro();
			}
		});
		
		rates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRatesLink();
			}
		});
	}

	protected void openRatesLink() {
		// Uses the activity stored in onActivityCreated, so this must only run after that call;
		// the URI is opened with ACTION_VIEW.
		Uri uri = Uri.parse(activity.getString(R.string.intro_rates_link));
		Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
	
	
}
