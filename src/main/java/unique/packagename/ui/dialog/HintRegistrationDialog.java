/*
 * Builds a registration dialog with no go button, whose content is a hint text plus two clickable
 * lines: one opens the website and one starts an email. It inflates its layout into the base
 * dialog's main view, finds the three text views there, and then formats and wires the two lines.
 */
package unique.packagename.ui.dialog;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.settings.SettingsActivity;

public class HintRegistrationDialog extends RegistrationDialog {
	private TextView hintText, wantToKnowText, needHelpText;

	public HintRegistrationDialog(Activity hostActivity) {
		super(hostActivity);
		
		// This also hides the shared spacer, because the base setter toggles both views together.
		setGoButtonVisible(false);

		View contentView = inflateLayout(R.layout.registration_dialog_hint);
		hintText = (TextView) contentView.findViewById(R.id.registration_hint);
		wantToKnowText = (TextView) contentView.findViewById(R.id.registration_want_to_know);
		needHelpText = (TextView) contentView.findViewById(R.id.registration_need_help);

		setupTexts();
		setupLinks();
	}

	private void setupTexts() {
		// Each string resource is a format pattern that takes the app name, and the result is
		// parsed as HTML.
		wantToKnowText.setText(Html.fromHtml(String.format(activity.getString(R.string.registration_dialog_want_more), activity.getString(R.string.app_name))));
		needHelpText.setText(Html.fromHtml(String.format(activity.getString(R.string.registration_dialog_need_help), activity.getString(R.string.app_name))));
	}

	private void setupLinks() {
		wantToKnowText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.launchWebsite(activity);
			}
		});
		
		needHelpText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseRegistrationActivity.launchEmailIntent(activity);
			}
		});
	}

	public void setHintText(CharSequence text) {
		hintText.setText(text);
	}

	public void setHintText(String text) {
		hintText.setText(text);
	}

	public void setWantToKnowVisible(boolean visible) {		
		if(visible) {
			wantToKnowText.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the line takes up no space.
			wantToKnowText.setVisibility(View.GONE);
		}
	}
}
