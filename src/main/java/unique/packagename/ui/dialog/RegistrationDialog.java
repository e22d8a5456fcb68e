/*
 * Wraps a translucent, title-less Dialog that has a back button, an optional go button and a
 * content area that callers fill through inflateLayout. The constructor builds and binds all views
 * at once, so every setter can be used right after construction. The back button always dismisses
 * the dialog, while the go button runs a caller's callback through a click debouncer.
 */
package unique.packagename.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

public class RegistrationDialog {

	/**
	 * Lets the anonymous listener in setGoAction pass this wrapper, not the listener, to the
	 * callback.
	 */
	RegistrationDialog self = this;
	Dialog dialog;
	Activity activity;
	private ViewGroup mainView;
	protected LinearLayout backButton, goButton;
	private ImageView backIcon, goIcon;
	private TextView backText, goText;
	private int layoutResId;
	private ClickDebouncer clickGuard = new ClickDebouncer();
	private View spacer;

	public RegistrationDialog(Activity hostActivity) {
		dialog =  new Dialog(hostActivity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = hostActivity;

		initDialog();
	}

	public void show() {
		// Showing a dialog over a finishing activity is skipped and only logged.
		if (!activity.isFinishing()) {
			dialog.show();
		} else {
			LogFacade.warning("RegistrationDialog: activity is finishing, dialog show aborted");
		}
	}

	public void cancel() {
		dialog.cancel();
	}

	public void dismiss() {
		dialog.dismiss();
	}


	private void initDialog() {
		// The content must be set before bindViews, which looks up the views inside it.
		dialog.setContentView(R.layout.registration_dialog);
		bindViews();
		setupButtons();
		setupContentClick();
	}

	private void bindViews() {
		mainView = (ViewGroup) dialog.findViewById(R.id.registration_dialog_main_view);
		backButton = (LinearLayout) dialog.findViewById(R.id.registration_dialog_back);
		goButton = (LinearLayout) dialog.findViewById(R.id.registration_dialog_go);
		backIcon = (ImageView) dialog.findViewById(R.id.back_btn_icon);
		goIcon = (ImageView) dialog.findViewById(R.id.go_btn_icon);
		backText = (TextView) dialog.findViewById(R.id.back_btn_text);
		goText = (TextView) dialog.findViewById(R.id.go_btn_text);
		spacer = dialog.findViewById(R.id.registration_dialog_spacer);
	}

	private void setupButtons() {
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		setBackText(activity.getString(R.string.registration_back));
		setGoText(activity.getString(R.string.registration_go));
	}

	public void setBackButtonVisible(boolean visible) {
		backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The spacer is shared with setGoButtonVisible, so the last call to either setter decides
		// it; hiding the go button hides the spacer even while the back button stays visible.
		spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setBackText(String text) {
		// The text is parsed as HTML inside a bold tag, so any markup in it takes effect.
		backText.setText(Html.fromHtml("<b>" + text + "</b>"));
	}

	public void setGoButtonVisible(boolean visible) {
		goButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setGoButton(String text, int iconResId, final DialogCallbacks.ButtonCallback callback) {
		setGoText(text);
		// An id of zero or below keeps the icon from the layout.
		if (iconResId > 0) {
			setGoIcon(iconResId);
		}
		setGoAction(callback);
	}

	public void setGoText(String text) {
		goText.setText(Html.fromHtml("<b>" + text + "</b>"));
	}

	public void setGoIcon(int resId) {
		goIcon.setImageResource(resId);
	}

	public void setGoAction(final DialogCallbacks.ButtonCallback callback) {
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap within the debouncer's delay, 500 ms by default, is dropped, so the
				// callback runs once per burst of taps.
				if (clickGuard.accept(goButton)) {
					callback.onClick(self);
				}
			}
		});
	}

	public View inflateLayout(int resId) {
		layoutResId = resId;
		inflateContent();
		// Returns the container rather than the inflated child, and each call adds the given
		// layout to whatever content is already there.
		return mainView;
	}

	private View.OnClickListener contentClickListener;

	private void setupContentClick() {
		mainView.setOnClickListener(contentClickListener);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	private void inflateContent() {
		if (layoutResId > 0) {
			dialog.getLayoutInflater().inflate(layoutResId, mainView);
		}
	}
}
