package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.BaseActivity;
import unique.packagename.R;

/**
 * Shows one web page (terms, privacy, plan terms). Links open in the same view and back steps
 * through the page history. The title flag puts the page's title in the window title; without it
 * the screen has no title bar.
 */
public class SimpleWebView extends BaseActivity {

	private static final String EXTRA_URL = "url";
	private static final String EXTRA_TITLE_FLAG = "title_flag";

	private WebView webView;

	public static void setUrl(Intent intent, String url) {
		intent.putExtra(EXTRA_URL, url);
	}

	public static void setFlag(Intent intent, boolean flag) {
		intent.putExtra(EXTRA_TITLE_FLAG, flag);
	}

	public static void setShowTitle(Intent intent, boolean flag) {
		setFlag(intent, flag);
	}

	public static void setHideTitle(Intent intent, boolean flag) {
		setFlag(intent, !flag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final boolean showTitle = getIntent().getBooleanExtra(EXTRA_TITLE_FLAG, false);
		if (!showTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		webView = (WebView) findViewById(R.id.web_view_screen);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (showTitle) {
					setTitle(title);
				}
			}
		});

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
