/*
 * Shows the number-registration flow inside a dimmed dialog shell so the account can move to a new
 * phone number. The parent class drives the flow through the overridden hooks, and inflateContent
 * wraps the group layout and wires the close button. When saveAndExit runs, the new credentials
 * are written to settings, SIP registration is restarted, the host is told through
 * ChangeNumberListener, and the fragment removes itself.
 */
package unique.packagename.registration.activation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.fragment.ModeSwitchListener;
import unique.packagename.settings.SettingsManager;

public class ChangeNumberFragment extends NumberRegistrationFragment implements ModeSwitchListener {
	private ChangeNumberListener listener;
	private View activityView;
	private TextView callStatusView;
	private View containerView;

	@Override
	protected int getLayoutResId() {
		return R.layout.change_number_group_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ChangeNumberListener, because the cast fails at
			// attach time and submitCallbackCode later uses listener without a check.
			listener = (ChangeNumberListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
		}
	}

	@Override
	protected boolean isUpdateMode() {
		return true;
	}

	private View inflatedView;

	@Override
	protected View inflateContent(LayoutInflater inflater, ViewGroup container) {
		// create shell for inflated view
		containerView = inflater.inflate(R.layout.dimmed_dialog_custom_container, null);
		// The shell is inflated with no parent, and the group layout is then attached into its
		// dialog_container, so the view returned is the shell rather than the layout.
		LinearLayout dialogContainer = (LinearLayout) containerView.findViewById(R.id.dialog_container);

		// inflate the layout into the shell
		inflatedView = inflater.inflate(getLayoutResId(), dialogContainer, true);
		activityView = inflatedView.findViewById(R.id.activity_view);
		((TextView) activityView.findViewById(R.id.registration_create_info)).setText(getActivity().getResources().getString(R.string.registration_activation_new_number));
		callStatusView = ((TextView) containerView.findViewById(R.id.call_status));
		callStatusView.setText(R.string.registration_set_new_number);
		setupListeners();
		return containerView;
	}

	private View.OnClickListener clearState() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOptionalViews();
			}
		};
	}

	private void hideOptionalViews() {
		// The host's support fragment manager removes this fragment in a new transaction, and
		// commit schedules the removal rather than running it at once.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	protected void saveAndExit(String userName, String vippieNumber, String countryCode, String phoneNumber, String awsRegion) {
		reregister(userName, vippieNumber, awsRegion);

		submitCallbackCode(awsRegion);
	}

	/**
	 * This method is static so RegistrationHandler can call it too, where the third argument is
	 * the number formatted with its country code. That argument goes into both the registration
	 * username key and the display name key, vippieNumber goes into the password key, and a single
	 * save persists all four.
	 */
	public static void reregister(String userName, String vippieNumber, String awsRegion) {
		SettingsManager settingsManager = VippieApplication.getSettings().getSettingsManager();
		settingsManager.get("settings_key_user_name").setValue(userName);
		settingsManager.get("settings_key_password").setValue(vippieNumber);
		settingsManager.get("settings_key_registration_username").setValue(awsRegion);
		settingsManager.get("settings_key_display_name").setValue(awsRegion);
		settingsManager.save();

		LogFacade.debug("ChangeNumberFragment reregistering");
	}

	protected void submitCallbackCode(String activationCode) {
		// Settings are stored before unregister and register run, and both calls come before the
		// host is notified and the fragment is removed.
		VippieApplication.unregister();
		VippieApplication.register();
		listener.onRegistrationDone(activationCode);

		hideOptionalViews();
	}

	@Override
	protected String getActivatedAccountMessage() {
		return getText(R.string.registration_set_new_number_set).toString();
	}

	private void setupListeners() {
		ImageView closeBtn = (ImageView) containerView.findViewById(R.id.message_notification_close_btn);
		closeBtn.setOnClickListener(clearState());
	}

	@Override
	public void toggleMode() {
		// do nothing here
	}

	public void applyUpdateMode() {
		hideOptionalViews();
	}

	public interface ChangeNumberListener {
		void onRegistrationDone(String activationCode);
	}

}
