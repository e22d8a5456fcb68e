/*
 * Shows a feedback prompt in a push notification and routes each answer to one of two paths. Faces
 * 1 to 3 and Cancel take the feedback path; faces 4 and 5 and OK take the market path. Each path
 * first notifies the FeedbackListener, then hides the faces row and shows a matching message in
 * its place. Filling from the intent only plays the new-message sound, so everything shown comes
 * from the layout.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class PushFeedbackContent extends PushNotificationContent {
	private TextView feedbackText;
	private Button okButton;
	private Button cancelButton;
	/**
	 * Told which path was chosen. It must be set before any tap, because both click listeners call
	 * it directly.
	 */
	private FeedbackListener listener;
	private Context appContext;
	private LinearLayout facesRow;
	private ImageButton faceButton1;

	private ImageButton faceButton2;

	private ImageButton faceButton3;

	private ImageButton faceButton4;

	private ImageButton faceButton5;

	

	public PushFeedbackContent(Context context) {
		super(context);
		appContext = context;
	}
	
	public PushFeedbackContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
	}
	
	public PushFeedbackContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appContext = context;
	}

	/**
	 * Clears views and listeners once the view leaves the window; facesRow is not cleared.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		feedbackText = null;
		okButton = null;
		cancelButton = null;
		listener = null;
		feedbackListener = null;
		marketListener = null;
		faceButton1 = null;
		faceButton2 = null;
		faceButton3 = null;
		faceButton4 = null;
		faceButton5 = null;
	}

	/**
	 * The two click listeners are field initializers, so they already exist when the buttons are
	 * wired here, and super runs last. Every lookup is used without a null check, so the layout
	 * must contain all five faces, OK and Cancel.
	 */
	@Override
	protected void onFinishInflate() {
		feedbackText = (TextView) findViewById(R.id.push_feedback_txt);
		facesRow = (LinearLayout) findViewById(R.id.faces_row);
		faceButton1 = (ImageButton) findViewById(R.id.ib1);
		faceButton2 = (ImageButton) findViewById(R.id.ib2);
		faceButton3 = (ImageButton) findViewById(R.id.ib3);
		faceButton4 = (ImageButton) findViewById(R.id.ib4);
		faceButton5 = (ImageButton) findViewById(R.id.ib5);
		faceButton1.setOnClickListener(feedbackListener);
		faceButton2.setOnClickListener(feedbackListener);
		faceButton3.setOnClickListener(feedbackListener);
		faceButton4.setOnClickListener(marketListener);
		faceButton5.setOnClickListener(marketListener);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(marketListener);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(feedbackListener);
		
		super.onFinishInflate();
	}
	
	/**
	 * Market path: the redirection string is a format pattern that receives the application name,
	 * so a pattern holding one %s gets the app name in its place.
	 */
	private OnClickListener marketListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onMarketRedirect();
			String redirectionText = appContext.getText(R.string.redirection_to_market).toString();
			String formattedRedirectionText = String.format(redirectionText, appContext.getText(R.string.app_name).toString());
			findContact(formattedRedirectionText);
		}
	};
	
	private OnClickListener feedbackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onFeedbackRedirect();
			String redirectionText = appContext.getText(R.string.redirection_to_feedback).toString();
			findContact(redirectionText);
		}
	};

	/**
	 * Hides the faces row and shows the text in the feedback view. Nothing in this class shows the
	 * row again.
	 */
	public void findContact(String text) {
		facesRow.setVisibility(View.GONE);
		feedbackText.setText(text);
		feedbackText.setVisibility(View.VISIBLE);
	}

	public void setListener(FeedbackListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Reads nothing from the intent; it only plays the new-message sound.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent pushIntent) {
		VippieApplication.getSipManager().getVideoController().onNewMessage();
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_feedback_content;
	}

	public interface FeedbackListener {
		public void onMarketRedirect();

		public void onFeedbackRedirect();
	}
}
