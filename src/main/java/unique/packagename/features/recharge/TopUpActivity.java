/*
 * Shows a top-up web page in a WebView by POSTing the user's login to the service, and keeps popup
 * windows the page opens as child WebViews of the main view. Subclasses shape it through the
 * setContentLayout, initExtraViews and onProgressUpdate hooks, which onCreate and the chrome
 * client call. The loadFailed flag is set by load errors and cleared on resume. While it is set,
 * the back key does not navigate the web history. A URL containing "#exit" closes the activity.
 */
package unique.packagename.features.recharge;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceProvider;

public class TopUpActivity extends BaseActivity {

	private Context activityContext;
	private CookieSyncManager cookieSyncManager;
	/**
	 * True after any load error since the last resume; this blocks back-key history navigation.
	 */
	private boolean loadFailed;
	protected WebView webView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadFailed = false;
		
		// Window features must be requested before content is set, so this precedes
		// setContentLayout.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentLayout();

		activityContext = this;

		// Cookie syncing and acceptance are enabled before the first load so that the service's
		// session cookies persist.
		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		webView = (WebView) findViewById(R.id.web_view_screen);

		// Hook runs after webView is found but before clients are attached and the page is posted,
		// so subclass views exist before any progress callbacks arrive.
		initExtraViews();

		webView.setWebViewClient(new TopUpWebViewClient());
		webView.setWebChromeClient(new TopUpChromeClient());
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Multiple-window support makes window.open go through TopUpChromeClient.onCreateWindow.
		settings.setSupportMultipleWindows(true);
		
		CpJsInterface cpjs = new CpJsInterface();
		webView.addJavascriptInterface(cpjs, "cpjs");

		webView.getSettings().setAppCacheEnabled(false);
		
		String postData = buildPostData();
		// The request body is the login query string, sent as bytes.
		webView.postUrl("https://www.topup-service.example/topup", EncodingUtils.getBytes(postData, "base64"));
	}

	private String buildPostData() {
		return buildQueryString();
	}

	/**
	 * Produces "l=" followed by the current login.
	 */
	private String buildQueryString() {
		StringBuilder sb = new StringBuilder();

		sb.append("l=");
		sb.append(VippieApplication.getSettings().getLogin());

		return sb.toString();
	}

	protected void initExtraViews() {

	}

	protected void setContentLayout() {
		setContentView(R.layout.web_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFailed = false;
	}

	private class TopUpWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// "#exit" in a URL signals the page is done; the activity closes and the load is
			// cancelled.
			if (url.contains("#exit")) {
				finish();
				return true;
			}
			// The cpjs bridge stays attached only while the main view navigates within the
			// service's address prefix. Returning false lets the WebView load the URL itself.
			if (view == webView) {
				if (url.startsWith("https://www.topup-service.example/")) {
					view.addJavascriptInterface(new CpJsInterface(), "cpjs");
				} else {
					view.removeJavascriptInterface("cpjs");
				}
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			loadFailed = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		

		public void onPageFinished(WebView view, String url) {
			LogFacade.debug("w onPagefinished poszedl url: " + url);
			// Pages finishing on an "#exit" URL also close the activity, covering loads that did
			// not pass through shouldOverrideUrlLoading.
			if (url.contains("#exit")) {
				finish();
			} else {
				//zaczytaj html'a do javascript:cpjs

				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}


	public class CpJsInterface {		
		
		CpJsInterface() {
			
		}
	}
		
	protected void refreshBalance() {
		BalanceProvider bp = VippieApplication.getFeatures().getBalanceProvider();
		if (null != bp) {
			bp.check(BalanceProvider.BalanceTrigger.REFRESH);
		}
	}
	
	final class TopUpChromeClient extends WebChromeClient {

		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

			// Each popup gets its own WebView with the same settings and clients. It is nested
			// inside the main webView and handed back through the transport message, which
			// sendToTarget delivers to complete the window creation.
			cookieSyncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			WebView webView = new WebView(getContext());
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setSupportMultipleWindows(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(this);
			webView.setWebViewClient(new TopUpWebViewClient());
			TopUpActivity.this.webView.addView(webView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(webView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Removes the window that asked to close.
			TopUpActivity.this.webView.removeView(window);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Forwards progress to the overridable hook, which does nothing here.
			TopUpActivity.this.onProgressUpdate(view, newProgress, this);
		}
		
	}
	
	protected void onProgressUpdate(WebView view, int newProgress, TopUpChromeClient client) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView currentWebView = null;

		// current view is the last added view to our root layout (incl popup view)
		try {
			// The last child is the most recently opened popup. getChildAt returns null when there
			// are no children, and a child that is not a WebView throws, which is logged; both
			// cases fall back to the main view.
			currentWebView = (WebView) webView.getChildAt(webView.getChildCount() - 1);
		} catch (Throwable t) {
			LogFacade.error("TopUpActivity onKeyDown ", t);
		}

		if(null == currentWebView) {
			currentWebView = webView;
		}

		// go back in the current view unless loading failed
		if ((keyCode == KeyEvent.KEYCODE_BACK) && currentWebView.canGoBack() && !loadFailed) {
			currentWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
