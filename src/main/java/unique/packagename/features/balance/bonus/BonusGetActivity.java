/*
 * Shows a web page from the account_bonus_get_more string resource inside a popup layout, with a
 * close button, a title and a progress bar fed by the chrome client. Pages that call window.open
 * get a new child WebView stacked inside the main one, and the back key walks history in the
 * topmost of these. A URL containing "#exit" ends the activity, and destroying the activity asks
 * the application's BalanceProvider for a refresh.
 */
package unique.packagename.features.balance.bonus;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceProvider;

public class BonusGetActivity extends BaseActivity {
	/**
	 * Host WebView; popup windows opened by its pages are added as its child views, newest last.
	 */
	protected WebView webView;
	private CookieSyncManager cookieSync;
	private Context context;
	/**
	 * Set by any load error and cleared on create and resume; while true the back key skips web
	 * history and falls through to the default handling.
	 */
	private boolean loadFailed;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadFailed = false;

		// Window features must be requested before content is set, so this call has to come before
		// setContentLayout.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentLayout();

		context = this;
		// Cookie acceptance and syncing are switched on before the first load; onCreateWindow
		// repeats both calls for each popup.
		cookieSync = CookieSyncManager.createInstance(this);
		cookieSync.startSync();
		CookieManager.getInstance().setAcceptCookie(true);

		webView = (WebView) findViewById(R.id.web_view_screen);

		initProgress();

		webView.setWebViewClient(new BonusWebViewClient());
		webView.setWebChromeClient(new BonusChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// These two settings let page script open new windows, which then arrive at
		// BonusChromeClient.onCreateWindow.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setAppCacheEnabled(false);

		initCloseButton();
		initTitle();

		// The first load is a POST with no body to the URL held in the account_bonus_get_more
		// string.
		webView.postUrl(getString(R.string.account_bonus_get_more), null);
	}

	protected void initProgress() {
		findProgressBar();
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.call_status);
		title.setText(R.string.account_get_more_title);
	}

	/**
	 * Protected so a subclass can supply another layout; that layout still needs the web view,
	 * progress bar, title and close button ids looked up in onCreate.
	 */
	protected void setContentLayout() {
		setContentView(R.layout.webview_popup);
	}

	private void initCloseButton() {
		ImageView close = (ImageView) findViewById(R.id.message_notification_close_btn);
		close.setOnClickListener(createCloseListener());
	}

	private View.OnClickListener createCloseListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFailed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, whether it comes from the close button, an "#exit" URL or the
		// back key.
		refreshBalance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView webChild = null;
		// Targets the most recently added popup; with no children getChildAt gets index -1 and
		// returns null, and a child that is not a WebView throws on the cast, so both cases end on
		// the main WebView.
		try {
			webChild = (WebView) webView.getChildAt(webView.getChildCount() - 1);
		} catch (Throwable ex) { // fall back to the main webview
			LogFacade.error("BonusGetActivity onKeyDown ", ex);
		}
		if (webChild == null)
			webChild = webView;

		// Only the back key is handled here, and only when the chosen WebView has history and no
		// error was seen; after an error page, back goes to the default handling instead of
		// returning to it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webChild.canGoBack() && !loadFailed) {
				webChild.goBack();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class BonusWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the "#exit" URL while the activity
			// finishes.
			if (url.contains("#exit")) {
				finish();
				return true;
			}

			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			loadFailed = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogFacade.debug("w onPagefinished poszedl url: " + url);
			// The same "#exit" check runs on finished pages; any other page has the inner markup
			// of its html element, wrapped in head tags, passed to window.cpjs.onPageLoaded by
			// injected script.
			if (url.contains("#exit")) {
				finish();
			} else {
				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}

	protected void refreshBalance() {

		BalanceProvider balanceProvider = VippieApplication.getInstance().getBalanceProvider();
		if (balanceProvider != null)
			balanceProvider.check(BalanceProvider.BalanceTrigger.REFRESH);

	}

	final class BonusChromeClient extends WebChromeClient {
		/**
		 * Builds a child WebView with the same script and window settings and the same clients,
		 * adds it over the main one, and hands it back through the message's WebViewTransport so
		 * the requested window loads there; returning true reports that the window was created.
		 */
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// create new webView and add it to VIEW
			cookieSync.startSync();
			CookieManager.getInstance().setAcceptCookie(true);
			WebView newWebView = new WebView(getContext());
			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			newWebView.getSettings().setSupportMultipleWindows(true);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new BonusWebViewClient());
			webView.addView(newWebView);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		/**
		 * Removes the last child, which is the newest popup because onCreateWindow appends
		 * children.
		 */
		public void onCloseWindow(WebView window) {
			webView.removeViewAt((webView.getChildCount() - 1));
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			updateProgress(view, progress, this);
		}
	}

	private void findProgressBar() {
		progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
	}

	/**
	 * Shows the bar while a load is under way and hides it on completion: progress 40 makes a
	 * hidden bar visible and sets it to 40, while 100 sets it to 100 and then hides it.
	 */
	public void updateProgress(WebView view, int progress, BonusChromeClient chromeClient) {

		if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		progressBar.setProgress(progress);

		if (progress == 100) {
			progressBar.setVisibility(ProgressBar.GONE);
		}

	}
}
