/*
 * Collects a contact email and a problem description, then passes both to the log collector to
 * send the logs. The email field starts with the last saved sender, and a successful send stores
 * the email that was typed.
 */
package unique.packagename.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class LogCollectorInputActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before setContentView, since a window feature can only be requested before
		// content is added.
		configureWindow();

		setContentView(R.layout.log_input_dialog);

		final EditText emailField = (EditText) findViewById(R.id.email);
		String sender = loadSavedEmail();
		LogFacade.verbose("Saved sender: " + sender);
		emailField.setText(sender);
		
		final EditText descriptionField = (EditText) findViewById(R.id.description);
		
		Button sendBtn = (Button) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String sender = emailField.getText().toString();
				String description = descriptionField.getText().toString();

				// Both fields are required; otherwise a toast is shown and the screen stays open.
				if (StringUtils.isEmpty(sender) || StringUtils.isEmpty(description)) {
					Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg, Toast.LENGTH_LONG).show();
					return;
				}
				// The screen is closed first, and the rest of this listener still runs to save the
				// email and send the logs.
				finish();
				saveEmail(sender);
				new LogCollector().sendLogs(sender, description);
			}
		});
	}

	private void configureWindow() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Low-density screens also pan the window so the focused field stays visible above the
		// keyboard; on all screens the keyboard starts hidden.
		if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	private static String loadSavedEmail() {
		return VippieApplication.getSettings().getLogSenderEmail();
	}

	private static void saveEmail(String sender) {
        VippieApplication.getSettings().setLogSenderEmail(sender);
	}
}
