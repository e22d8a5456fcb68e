/*
 * Intro page that shows the invite message with the app name filled in, a skip button that ends
 * the intro, and an offer button that opens a link. Views are looked up in onCreateView and wired
 * in onActivityCreated, which also keeps the host activity for use by openOfferLink.
 */
package unique.packagename.registration.intro.pages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.TrackedFragment;
import unique.packagename.registration.intro.Intro;

public class InviteFragment extends TrackedFragment {
	private TextView infoText;
	private LinearLayout skipButton;
	/**
	 * Its click opens the offer link from resources.
	 */
	private LinearLayout offerButton;
	
	private Activity activity;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state){
		View view = inflater.inflate (R.layout.intro_invite, container, false);
		this.skipButton = (LinearLayout) view.findViewById(R.id.skip);
		this.offerButton= (LinearLayout) view.findViewById(R.id.offer);
		this.infoText = (TextView) view.findViewById(R.id.info_text);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle state){
		LogFacade.info("Fragment invite activity created");
		activity = getActivity();
		// The format placeholder takes the app name, and the text is parsed as HTML for styling.
		infoText.setText(Html.fromHtml(String.format(activity.getString(R.string.intro_invite), activity.getString(R.string.app_name))));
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
		
		offerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openOfferLink();
			}
		});
	}
	
	protected void openOfferLink() {
		// The link comes from a string resource and is opened with ACTION_VIEW, so any app that
		// handles that URI may show it.
		Uri uri = Uri.parse(activity.getString(R.string.intro_offer_link));
		Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
	
	
	
}
