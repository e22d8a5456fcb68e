/*
 * Runs the top-up page as a popup layout with a close button, a title and a progress bar. It
 * refreshes the balance when the popup is destroyed. It fills the parent's hooks: initExtraViews
 * binds the progress bar during the parent's onCreate, before any progress callback can reach
 * onProgressUpdate.
 */
package unique.packagename.features.recharge;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

public class TopUpPopUp extends TopUpActivity {

	private ProgressBar progressBar;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		bindCloseButton();
		setTitleText();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once the popup is gone the balance is re-checked, so a completed top-up shows up.
		refreshBalance();
	}

	@Override
	protected void initExtraViews() {
		// Must run before super.onCreate returns, because progress callbacks dereference
		// progressBar.
		bindProgressBar();
		super.initExtraViews();
	}
	
	private void bindProgressBar() {
		progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
	}
	
	@Override
	protected void onProgressUpdate(WebView view, int newProgress, TopUpChromeClient client) {
		
		// Shows the bar again for a new load in progress and hides it at 100. For example, 40
		// makes a hidden bar visible at 40, and 100 sets it to 100 then hides it.
		if (newProgress < 100 && View.GONE == progressBar.getVisibility()) {
			progressBar.setVisibility(View.VISIBLE);
		}

		progressBar.setProgress(newProgress);

		if (newProgress == 100) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void setTitleText() {
		((TextView) findViewById(R.id.call_status)).setText(R.string.recharge_title);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_popup);
	}

	private void bindCloseButton() {
		ImageView closeButton = (ImageView) findViewById(R.id.message_notification_close_btn);
		closeButton.setOnClickListener(createCloseListener());
	}
	
	private View.OnClickListener createCloseListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopUpPopUp.this.finish();
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogFacade.debug("can go back?");
		// Checks only the main view's history, regardless of loadFailed. Otherwise it falls
		// through to the parent, which tries the newest popup child.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			LogFacade.error("go back");
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
