/*
 * Takes free-text feedback and posts it on a background thread to the server's feedback endpoint,
 * together with account and device fields. If the profile email setting is empty, a dialog asks
 * for one first and saves it through ProfileManager before sending. All results come back as
 * toasts posted through a Handler created with the activity. The activity finishes as soon as the
 * upload thread is started, so the toasts use the stored context.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.features.profile.ProfileManager;
import unique.packagename.util.GoogleAccountHelper;
import unique.packagename.util.StringUtils;

public class FeedbackActivity extends BaseActivity 
{
	/**
	 * Built once, when the class is initialised, from the server URL.
	 */
	private static final String feedbackUrl = PJSIPWrapper.getServerUrl() + "/feedback.ashx";
	private EditText feedbackText;
	private TextView charsLeftText;
	private LinearLayout sendButton;
	private ImageView background;
	private Context context;
	/**
	 * Created with the activity, so the worker threads post their toasts through it.
	 */
	Handler handler = new Handler();
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );				 
        setContentView(R.layout.help_feedback);
        context = this;
    
        feedbackText = (EditText)findViewById(R.id.feedback_text);
        charsLeftText = (TextView)findViewById(R.id.feedback_caracters_left);
        sendButton = (LinearLayout)findViewById(R.id.feedback_send);
        background = (ImageView)findViewById(R.id.feedback_bg);
        
        sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSendClicked();				
			}
		});
        
        feedbackText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The background image shows only while the field is empty.
				if (s.length() > 0)
					background.setVisibility(View.INVISIBLE);
				else 
					background.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
    }
    
    private void onSendClicked()
    {
		// An empty profile email leads to the email dialog; any other value sends at once.
		String currentEmail = VippieApplication.getSettings().getSettingsManager().get("my_profile_email").getValue();
		if ("".equals(currentEmail))
		{
			askEmailAddress();
    	} else {
    		sendAndClose();
    	}	
    }
    
    private void askEmailAddress()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setTitle(R.string.feedback_email_alert_title);
    	builder.setMessage(R.string.feedback_email_alert_text);
    	
    	// The field is prefilled with the Google account name.
    	final EditText emailField = createEmailField(context);
    	builder.setView(emailField);

    	builder.setPositiveButton(R.string.feedback_email_alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String email = emailField.getText().toString();
				// The entered text is passed on as it is, even if blank. Cancel does nothing and
				// leaves the feedback screen open.
				sendFeedbackAsync(email);
			}
    	});

    	builder.setNegativeButton(R.string.feedback_email_alert_cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Canceled.
    		}
    	});

    	builder.show();    	
    }
    
    private void sendFeedbackAsync(final String email)
    {
    	// A failed email update only shows a toast; the feedback is still sent, and sendAndClose
    	// runs on this worker thread.
    	new Thread() {
			public void run() {
				boolean emailResult = false;
				emailResult = sendEmail(email);
				if (!emailResult) showEmailErrorToast();
				sendAndClose();
			}
		}.start();
    }
    
    public static EditText createEmailField(Context context) {
        String accountName = GoogleAccountHelper.getAccountName(context);
        EditText emailField = new EditText(context);
        emailField.setText(accountName);
        // Text input with the email-address variation.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return emailField;
    }
    
    protected void showSentToast(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, getString(R.string.feedback_sent_ok), Toast.LENGTH_LONG).show();		
			}
		});
	}
    
    protected void showEmailErrorToast(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, getString(R.string.feedback_email_sent_error), Toast.LENGTH_LONG).show();		
			}
		});
	}
    
    protected void showSendErrorToast(){
    	handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, getString(R.string.feedback_sent_error), Toast.LENGTH_LONG).show();		
			}
		});
    }
	
	protected boolean sendEmail(String aEmail)
	{
		ProfileManager profileManager = new ProfileManager();
		boolean result = false;
		// Any exception from updateEmail is swallowed and reported as false.
		try {
			result = profileManager.updateEmail(aEmail);
		} 
		catch (Exception e) {}
		return result;
	}
	
	private void sendAndClose()
	{
		String text = feedbackText.getText().toString();
		// Empty feedback, as judged by StringUtils.isEmpty, is not sent, but the activity finishes
		// either way.
		if (!StringUtils.isEmpty(text))
		{
			sendFeedbackToServer(text);
		}
        finish();
	}

    public void sendFeedbackToServer(final String feedbackText)
    {
    	// Posts login, password, OS tag, OS release, device, app version and the message. Success
    	// means the response equals "200"; any other response, or an exception, shows the
    	// send-error toast.
    	new Thread() {
			public void run() {
				
				Settings settings=VippieApplication.getSettings();
				
				List<NameValuePair> p = new ArrayList<NameValuePair>(2);
				p.add(new BasicNameValuePair("l", settings.getLogin()));
				p.add(new BasicNameValuePair("p", settings.getPassword()));
				p.add(new BasicNameValuePair("os", "and"));
				p.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
				p.add(new BasicNameValuePair("d", Build.DEVICE));
				p.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				p.add(new BasicNameValuePair("msg", feedbackText));
				  
				FastPostHttp postHttp = new FastPostHttp();
				try
				{
					String response = postHttp.post(p, feedbackUrl);
					
					if ("200".equals(response))
						showSentToast();
					else showSendErrorToast();
							
					LogFacade.debug("FeedbackActivity: feedback send response" + response);
				}
				catch (Exception e)
				{
					// An exception is logged and the error toast is shown.
					LogFacade.error("Error setting voicemail attachmend send email ", e);
					showSendErrorToast();
				}
			}
		}.start();
    }
}
