/*
 * Shows a dialog for choosing a username, with the title and hint formatted around the app name. A
 * ValidityTextWatcher runs UsernameValidator on each edit; its isValid stores the matching
 * message, which onInvalid then writes to the error line while disabling OK. A caller attaches the
 * OK action, can show errors through showError or showMessage, swaps OK for a spinner with
 * toggleProgress during a request, and reads the trimmed value with getVippieId.
 */
package unique.packagename.features.profile.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.BaseDialog;
import unique.packagename.util.StringUtils;
import unique.packagename.util.UsernameValidator;
import unique.packagename.util.ValidityTextWatcher;

public class SetVippieIdDialog extends BaseDialog
{
	private final Activity activity;
	private EditText vippieIdField;
	private TextView vippieIdView;
	private ImageButton okButton;
	private ProgressBar progressBar;
	private TextView errorText;

	public SetVippieIdDialog(Activity context)
	{
		super(context);
		this.activity = context;
		setupViews();
	}

	private void setupViews()
	{
		setTitleText(
				activity.getString(
						R.string.set_vippie_id_dialog_title, activity.getText(R.string.app_name)));
		View content = setContentLayout(R.layout.set_vippie_id_dialog);
		vippieIdField = (EditText) content.findViewById(R.id.set_vippie_id_et);
		vippieIdView = (TextView) content.findViewById(R.id.set_vippie_id_et);
		okButton = (ImageButton) content.findViewById(R.id.set_vippie_id_ok_btn);
		progressBar = (ProgressBar) content.findViewById(R.id.set_vippie_id_proggress_bar);
		errorText = (TextView) content.findViewById(R.id.set_vippie_id_hint);

		vippieIdField.setHint(
				activity.getString(R.string.set_vippie_id_dialog_hint, activity.getText(R.string.app_name)));
		vippieIdField.addTextChangedListener(new ValidityTextWatcher(activity)
		{
			// Written on every isValid call and read by onInvalid, so the line shows the message
			// from the latest check.
			private String errorMessage;

			@Override
			public EditText getEditText()
			{
				return vippieIdField;
			}

			@Override
			public boolean isValid(String text)
			{
				// Empty text is rejected without running the validator, and errorMessage is
				// cleared so no earlier message is left on the error line.
				if (StringUtils.isEmpty(text))
				{
					errorMessage = "";
					return false;
				}
				// The validator returns a string resource id, and the input counts as valid only
				// when that id equals usernameValidMsg. The message is formatted even for valid
				// input, with the app name passed twice to fill up to two placeholders.
				int msgId = UsernameValidator.getUsernameError(text);
				boolean valid = UsernameValidator.usernameValidMsg == msgId;
				String appName = activity.getString(R.string.app_name);
				errorMessage = activity.getString(msgId, appName, appName);

				return valid;
			}

			@Override
			public void onValid()
			{
				errorText.setText("");
				okButton.setEnabled(true);
			}

			@Override
			public void onInvalid()
			{
				errorText.setText(errorMessage);
				okButton.setEnabled(false);
			}

			@Override
			protected int getValidColor()
			{
				return Color.WHITE;
			}
		});
	}

	public void setOkClickListener(View.OnClickListener l)
	{
		okButton.setOnClickListener(l);
	}

	/**
	 * Lets the caller report a failure, such as a server rejection, on the same line the watcher
	 * uses.
	 */
	public void showError(int messageId)
	{
		showMessage(activity.getString(messageId));
	}

	public void showMessage(String errorMessage)
	{
		errorText.setText(errorMessage);
	}

	public void toggleProgress()
	{
		// The new state is worked out from OK's current visibility. The first call hides OK and
		// shows the spinner, and a second call restores them, so calls must come in pairs starting
		// from the layout's state.
		boolean visible = okButton.getVisibility() == View.VISIBLE;
		okButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public String getVippieId()
	{
		// The value is trimmed, so surrounding spaces are dropped from what the caller receives.
		return vippieIdField.getText().toString().trim();
	}

}
