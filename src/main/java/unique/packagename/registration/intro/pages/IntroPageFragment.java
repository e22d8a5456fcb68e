/*
 * Base fragment for one intro page that shows a web page with a progress bar, a labelled button
 * and a skip control. The fragment inflates the layout and keeps its views. Once the activity
 * exists, it labels the button, loads the subclass's URL into the web view and ties the progress
 * bar to page-load progress. Subclasses supply only a page number and a URL. The host activity
 * must be an Intro, because the skip control calls its goNext.
 */
package unique.packagename.registration.intro.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.TrackedFragment;
import unique.packagename.registration.intro.Intro;

@SuppressLint("ValidFragment")
public abstract class IntroPageFragment extends TrackedFragment {
	private TextView actionButton;
	private WebView webView;
	private LinearLayout skipButton;
	private ImageView dotsIndicator;
	private ProgressBar progressBar;
	private String pageUrl;

	/**
	 * Decides the button label: 1 selects the intro_end text, and any other value selects
	 * intro_next.
	 */
	public abstract int getPageNumber();

	public abstract String getPageUrl();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.intro_web, container, false);

		actionButton = (TextView) view.findViewById(R.id.go);
		webView = (WebView) view.findViewById(R.id.view);
		skipButton = (LinearLayout) view.findViewById(R.id.skip);
		dotsIndicator = (ImageView) view.findViewById(R.id.dots);
		progressBar = (ProgressBar) (Object) view.findViewById(R.id.progress);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogFacade.error("Fragment rate activity created");

		// Runs after onCreateView, so the view fields these three helpers use are already set.
		setupNavigationButton();
		loadPageUrl();
		setupWebProgress();
		super.onActivityCreated(savedInstanceState);

	}

	private void loadPageUrl() {
		pageUrl = getPageUrl();
		webView.loadUrl(pageUrl);
	}

	private void setupNavigationButton() {
		if (getPageNumber() == 1) {
			actionButton.setText(R.string.intro_end);
		} else {
			actionButton.setText(R.string.intro_next);
		}

		// The cast throws if the fragment is hosted by an activity other than Intro.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Intro) getActivity()).goNext();
			}
		});
	}

	private void setupWebProgress() {
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Example: a load that reports 40 while the bar is hidden shows the bar and sets
				// it to 40. At 100 the bar is filled and then hidden, and any later value below
				// 100 shows it again.
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});

	}
}
