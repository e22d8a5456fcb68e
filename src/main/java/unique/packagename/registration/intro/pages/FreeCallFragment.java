/*
 * Intro page that shows the free-call message with the app name filled in, plus Twitter share,
 * Facebook share and skip buttons. Views are looked up in onCreateView and wired in
 * onActivityCreated, which must run later because the listeners are set on those fields. Sharing
 * goes through a TellFriendHelper built from the host activity, and skip assumes the host is
 * Intro.
 */
package unique.packagename.registration.intro.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.TrackedFragment;
import unique.packagename.features.tellfriend.TellFriendHelper;
import unique.packagename.registration.intro.Intro;

public class FreeCallFragment extends TrackedFragment {
	
	private TextView infoText;
	private ImageButton tweetButton;
	private ImageButton faceButton;
	private LinearLayout skipButton;
	
	/**
	 * Created in onActivityCreated only when an activity is attached; both share buttons call it.
	 */
	private TellFriendHelper tellFriendHelper = null;
	private Activity activity;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle state){
		View view = inflater.inflate (R.layout.intro_free_call, container, false);
		tweetButton = (ImageButton) view.findViewById(R.id.tweet);
		faceButton = (ImageButton) view.findViewById(R.id.face);
		skipButton = (LinearLayout) view.findViewById(R.id.skip);
		infoText = (TextView) view.findViewById(R.id.info_text);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle state){
		LogFacade.info("Fragment call activity created");
		activity = getActivity();
		if (activity != null) {
			tellFriendHelper = new TellFriendHelper(activity);
		}
		// The string resource is a format whose placeholder takes the app name, and the result is
		// parsed as HTML so any markup in the string shows as styling.
		infoText.setText(Html.fromHtml(String.format(activity.getString(R.string.intro_free_calls), activity.getString(R.string.app_name))));
		// Bound here, after onCreateView, because the listeners are attached to the view fields it
		// fills in.
		bindClicks();
		super.onActivityCreated (state);
	}
	
	private void bindClicks(){
		//tweet
		tweetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tellFriendHelper.tellOnTwitter();
			}
		});
		
		//face
		faceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tellFriendHelper.tellOnFacebook();
			}
		});
		
		//skip
		skipButton.setOnClickListener(new View.OnClickListener() {
			
			// Casts the host to Intro, so this page works only inside that activity.
			@Override
			public void onClick(View v) {
				((Intro)getActivity()).finishIntro();
			}
		});
	}
	
	

}
