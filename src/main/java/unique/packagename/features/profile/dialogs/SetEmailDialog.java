/*
 * Shows a dialog for entering an email address, prefilled from the text of the given summary view.
 * A ValidityTextWatcher checks edits with EmailValidator; a valid result clears the error line and
 * enables OK, and an invalid one shows an error and disables it. The caller supplies the OK
 * handler through setOkClickListener and reads the trimmed address through getEmail.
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
import unique.packagename.util.EmailValidator;
import unique.packagename.util.ValidityTextWatcher;

public class SetEmailDialog extends BaseDialog
{
	private final Activity activity;
	private EditText emailField;
	private TextView emailView;
	private ImageButton okButton;
	private ProgressBar progressBar;
	private TextView errorText;
	private TextView emailSummary;

	public SetEmailDialog(Activity context, TextView emailSummary)
	{
		super(context);
		this.activity = context;
		this.emailSummary = emailSummary;
		setupViews();
	}

    private void setupViews()
    {
        setTitleResource(R.string.my_profile_set_email_address);
        View content = setContentLayout(R.layout.set_email_dialog);
        emailField = (EditText) content.findViewById(R.id.set_vippie_id_et);
        // This is the same view as emailField, looked up by the same id and cast to TextView.
        emailView = (TextView) content.findViewById(R.id.set_vippie_id_et);
        okButton = (ImageButton) content.findViewById(R.id.set_vippie_id_ok_btn);
        progressBar = (ProgressBar) content.findViewById(R.id.set_vippie_id_proggress_bar);
        errorText = (TextView) content.findViewById(R.id.set_vippie_id_hint);
        // The text is set before the watcher is added, so this prefill does not trigger
        // validation; until the first edit, OK keeps whatever enabled state the layout gives it.
        emailField.setText(emailSummary.getText().toString());
        emailField.addTextChangedListener(new ValidityTextWatcher(activity)
        {
            @Override
            public EditText getEditText()
            {
                return emailField;
            }

            @Override
            public boolean isValid(String text)
            {
                return EmailValidator.isValid(text);
            }

            @Override
            public void onValid()
            {
                // Valid input clears any earlier error and re-enables OK.
                errorText.setText("");
                okButton.setEnabled(true);
            }

            @Override
            public void onInvalid()
            {
                errorText.setText(R.string.my_profile_set_email_error);
                // Invalid input disables OK, so the caller's click handler cannot run with a
                // rejected address.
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
		// OK has no handler until the caller sets one; whether the dialog closes is up to that
		// handler.
		okButton.setOnClickListener(l);
	}

    public String getEmail()
    {
        // Leading and trailing whitespace is removed from the returned address.
        return emailField.getText().toString().trim();
    }
}
