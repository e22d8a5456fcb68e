/*
 * Shows the user's profile (email, ID, phone number, presence status, password state and avatar)
 * and edits it. onCreate finds the views, shows a progress dialog and starts LoadProfileTask; once
 * loading ends, the fields are filled and PasswordManager is asked for the password status. An
 * avatar change goes from the camera or gallery to the crop activity, then to a CameraImageSaver
 * thread that uploads the image and posts refreshAvatar through the handler. Email and ID edits
 * change userProfile in memory; an edited profile is saved by SaveProfileTask in onDestroy, and a
 * failing response code reaches the handler as a toast.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.util.LogFacade;

import java.io.File;
import java.net.HttpURLConnection;

import unique.packagename.R;
import unique.packagename.TrackedActivity;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.RegistrationStatusIcon;
import unique.packagename.features.avatar.AvatarDownloadListener;
import unique.packagename.features.profile.dialogs.PasswordDialog;
import unique.packagename.features.profile.dialogs.SetEmailDialog;
import unique.packagename.features.profile.dialogs.SetVippieIdDialog;
import unique.packagename.registration.activation.ChangeNumberFragment;
import unique.packagename.registration.fragment.ModeSwitchListener;
import unique.packagename.ui.TextFieldEditor;
import unique.packagename.util.DeviceInfo;
import unique.packagename.util.StringUtils;

public class MyProfileActivity extends TrackedActivity implements ChangeNumberFragment.ChangeNumberListener,
		ModeSwitchListener {

	/**
	 * Fetches the profile on a background thread, then fills the views on the UI thread. A null
	 * result disables the email and ID edit dialogs. A non-empty username locks the ID field
	 * against further edits.
	 */
	private class LoadProfileTask extends AsyncTask<Void, Void, UserProfile> {

		protected UserProfile fetchProfile(Void... args) {
			ProfileManager manager = new ProfileManager();
			return manager.getProfile();
		}

		protected void onProfileLoaded(UserProfile profile) {
			userProfile = profile;
			if (userProfile != null) {
				String username = userProfile.getUsername();
				vippieIdView.setText(username);
				emailView.setText(userProfile.getEmail());
				if (!StringUtils.isEmpty(username)) {
					hasUsername = true;
					disableVippieIdClick();
				}
			} else {
				disableContactFields();
			}
			// The fields above are still filled, but the password status request is skipped once
			// the activity is finishing.
			if (isFinishing()) {
				return;
			}
			passwordManager.fetchPasswordStatus();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected UserProfile doInBackground(Void... params) {
			return fetchProfile(params);
		}

		@Override
		protected void onPostExecute(UserProfile result) {
			onProfileLoaded(result);
		}

	}

	/**
	 * Saves userProfile on a background thread. Any response code other than 200 becomes a handler
	 * message whose what is that code; for example, 409 shows the "email used" toast. Nothing is
	 * sent when userProfile is null.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, Void> {

		private SaveProfileTask() {
		}

		protected Void saveProfile(Void... args) {
			if (userProfile != null) {
				final int responseCode = new ProfileManager().saveProfile(context, userProfile);
				if (responseCode != 200) {
					handler.sendEmptyMessage(responseCode);
				}
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return saveProfile(params);
		}

	}

	private Context context;

	private TextView emailView;
	private TextView vippieIdView;
	private TextView phoneView;

	private SetVippieIdDialog vippieIdDialog;
	protected ImageView avatarImage;
	private ImageButton detailsButton;

	private LinearLayout detailsSection;

	/**
	 * Set by launchCamera or by the gallery result, and read by launchCropActivity. Because it is
	 * static, it is shared by every instance of this activity.
	 */
	private static Uri avatarUri;

	private RegistrationStatusIcon statusIconController;
	private ImageButton didsDetailsButton;
	private LinearLayout didsDetailsSection;

	private ImageView avatarStatusIcon;
	private TextView vippieIdLabel;

	private boolean hasUsername = false;

	private boolean cropInProgress = false;

	private AvatarDownloadListener avatarListener;

	private UserProfile userProfile = null;

	ProgressDialog progressDialog;

	private EditText statusEdit;

	TextView passwordView;

	private PasswordManager passwordManager;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates the activity; posts from CameraImageSaver and MyProfileAvatarListener therefore
	 * run there. It maps 409 to "email used", 410 to "email wrong" and -1 to an ID error that
	 * includes the app name. All other codes are ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HttpURLConnection.HTTP_CONFLICT:
					showStringToast(R.string.profile_error_email_used);
					break;
				case HttpURLConnection.HTTP_GONE:
					showStringToast(R.string.profile_error_email_wrong);
					break;
				case -1:
					showLongToast(String.format(getString(R.string.profile_error_id_error), getString(R.string.app_name)));
					break;

				default:
					break;
			}
		}

	};
	/**
	 * Kept so that the progress dialog's cancel and dismiss listeners can cancel the load.
	 */
	private AsyncTask<Void, Void, UserProfile> loadTask;
	private SetEmailDialog emailDialog;
	private PasswordDialog passwordDialog;

	private void showStringToast(int resMessage) {
		showLongToast(getString(resMessage));
	}

	private void showLongToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below. The method is protected, so a
		// subclass can supply a different layout that has the same view IDs.
		initLayout();
		context = this;
		avatarImage = (ImageView) findViewById(R.id.avatar_image);
		avatarStatusIcon = (ImageView) findViewById(R.id.avatar_status_icon);
		phoneView = (TextView) findViewById(R.id.profile_your_number_val);
		// Needs phoneView, which is assigned just above.
		setupPhoneClick();
		emailView = (TextView) findViewById(R.id.profile_email_val);
		emailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmailDialog();
			}
		});
		vippieIdView = (TextView) findViewById(R.id.profile_vippie_id_val);
		vippieIdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSetVippieIdDialog();
			}
		});

		statusEdit = (EditText) findViewById(R.id.profile_status);
		statusEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTextEditor(statusEdit, VippieApplication.getSettings());
			}
		});

		vippieIdLabel = (TextView) findViewById(R.id.profile_vippie_id);

		detailsButton = (ImageButton) findViewById(R.id.profile_details_button);
		detailsSection = (LinearLayout) findViewById(R.id.profile_details_section);
		didsDetailsSection = (LinearLayout) findViewById(R.id.dids_details_section);
		didsDetailsButton = (ImageButton) findViewById(R.id.dids_details_button);

		passwordView = (TextView) findViewById(R.id.profile_password_val);

		// Both strings take the app name as their format argument.
		String myStatus = String.format(getString(R.string.profile_my_status), getString(R.string.app_name));
		statusEdit.setHint(myStatus);
		String vippieIdString = String.format(getString(R.string.profile_vippie_id), getString(R.string.app_name));
		vippieIdLabel.setText(vippieIdString);
		// LoadProfileTask's completion calls passwordManager.fetchPasswordStatus, so the manager
		// is created before the task starts.
		initPasswordManager();
		showProgressDialog();
		loadTask = new LoadProfileTask().execute();
		// The dialog is built once and reused on every avatar tap.
		final AlertDialog alert = createImageSourceDialog().create();
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.show();
			}
		});

		// The section and its button each get their own listener instance, but both open the
		// details screen with request code 6.
		detailsSection.setOnClickListener(createDetailsListener());
		detailsButton.setOnClickListener(createDetailsListener());
		didsDetailsSection.setOnClickListener(createDidsListener());
		didsDetailsButton.setOnClickListener(createDidsListener());
		// statusIconController and avatarListener must exist before onResume and onPause use them.
		initStatusIcon();
		initAvatarListener();
		// Shows the stored profile bitmap, or the placeholder icon when there is none.
		refreshAvatar();
	}

	protected void initLayout() {
		setContentView(R.layout.my_profile_activity);
	}

	/**
	 * OK changes only the in-memory profile and the label. The server gets the change when
	 * onDestroy finds userProfile.isEdited() true and runs SaveProfileTask.
	 */
	protected void showEmailDialog() {
		emailDialog = new SetEmailDialog(this, emailView);
		emailDialog.setOkClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String newEmail = emailDialog.getEmail();
				userProfile.setEmail(newEmail);
				emailView.setText(newEmail);
				emailDialog.dismiss();
			}
		});
		emailDialog.show();
	}

	@Override
	public void onBackPressed() {
		FragmentManager manager = getSupportFragmentManager();
		ChangeNumberFragment fragment = (ChangeNumberFragment) manager.findFragmentByTag(ChangeNumberFragment.class
				.getSimpleName());
		// While a ChangeNumberFragment is attached, back is handled by the fragment's
		// applyUpdateMode when it is added and visible, and otherwise does nothing. Only without
		// the fragment does the activity close as usual.
		if (fragment != null) {
			if (fragment.isAdded() && fragment.isVisible()) {
				fragment.applyUpdateMode();
			}
		} else {
			super.onBackPressed();
		}

	}

	private void initPasswordManager() {
		passwordManager = new PasswordManager(context, new PasswordCallbackImpl(this));

	}

	final void showShortToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	final void showProgressDialog() {
		// Any earlier dialog is dismissed first so that only one is on screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, getText(R.string.profile_progress_title),
				getText(R.string.profile_progress_message));
		// Back cancels the dialog but an outside touch does not; cancelling stops the load, shows
		// a toast and finishes the activity.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				LogFacade.debug("MyProfile: profile data obtaining canceled");
				Toast.makeText(context, getString(R.string.profile_data_canceled), Toast.LENGTH_LONG).show();
				finish();
			}
		});
		// Every dismissal, including the ones in onStop and PasswordCallbackImpl, cancels
		// loadTask. If the task has already completed, the cancel has no effect.
		progressDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (loadTask != null) {
					loadTask.cancel(true);
				}
			}
		});
	}

	/**
	 * Listener opening the profile details screen
	 */
	private OnClickListener createDetailsListener() {
		// Shares request code 6 with the DID screen; onActivityResult replaces userProfile with
		// the profile these screens return.
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DetailsActivity.class);
				intent.putExtra("extraUserProfile", userProfile);
				startActivityForResult(intent, 6);
			}
		};
	}

	private OnClickListener createDidsListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDidNumberScreen();
			}
		};
	}

	private void releaseResources() {
	}

	/**
	 * Initialize with existing data from settings
	 */
	@Override
	protected void onResume() {
		super.onResume();

		statusIconController.addListener();
		Settings settings = VippieApplication.getSettings();
		// Status text and phone number are reloaded from Settings on every resume. addListener
		// here is paired with removeListener in onPause.
		statusEdit.setText(settings.getPresenceStatus());
		String previousPhone = settings.getRegistrationUsername();
		if (!StringUtils.isEmpty(previousPhone)) {
			updatePhoneText(previousPhone);
		}

		// getAvatarLastChange() must not return null. The avatar download is only requested when it is
		// empty and isAvatarFirstCheckDone() is false. The listener is removed again in onPause.
		if (settings.getAvatarLastChange().equals("")) {
			if (!settings.isAvatarFirstCheckDone()) {
				VippieApplication.getSipManager().getAvatarManager().addListener(avatarListener);
				VippieApplication.getSipManager().getAvatarManager().downloadMyProfileAvatar();
			}
		} else {
			refreshAvatar();
		}
	}

	private void updatePhoneText(String previousPhone) {
		// An empty number clears the label and re-attaches the change-number click. Any other
		// number gets a "+" prefix, so "48123" is shown as "+48123".
		if (previousPhone.length() == 0) {
			phoneView.setText("");
			setupPhoneClick();
		} else {
			phoneView.setText("+" + previousPhone);
		}

	}

	/**
	 * A non-null bitmap is cut into a circle on a transparent background and the method returns
	 * true. A null bitmap shows the round placeholder and returns false.
	 */
	private boolean setAvatarBitmap(Bitmap avatarBitmap) {
		boolean result = false;
		if (avatarBitmap != null) {
			Bitmap bitmap = makeCircularBitmap(avatarBitmap);
			avatarImage.setImageBitmap(bitmap);
			avatarImage.setBackgroundColor(getResources().getColor(R.color.transparent));
			result = true;
		} else {
			avatarImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));
			avatarImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_round));
		}
		return result;
	}

	/**
	 * Called from onCreate, onResume, CameraImageSaver and the avatar listener. The null check
	 * covers calls made before onCreate has found the view.
	 */
	final void refreshAvatar() {
		Bitmap bitmap = ProfileManager.getProfileBitmap();
		if (avatarImage != null) {
			setAvatarBitmap(bitmap);
		}

	}

	private void initAvatarListener() {
		avatarListener = new MyProfileAvatarListener(this);
	}

	private void initStatusIcon() {
		statusIconController = new RegistrationStatusIcon(avatarStatusIcon);
		statusIconController.refresh();
	}

	/**
	 * Fill dialog for avatar change
	 * 
	 * @return AlertDialog.Builder for dialog
	 */
	private AlertDialog.Builder createImageSourceDialog() {
		// Item 0 launches the camera; any other index opens the gallery picker.
		String[] items = { getString(R.string.profile_camera), getString(R.string.profile_phone), };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Select Image");
		alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					launchCamera();
				} else {
					pickImageFromGallery();
				}
			}
		});

		return alertDialog;
	}

	/**
	 * Stops the email and Vippie ID fields from opening their edit dialogs
	 */
	private void disableContactFields() {
		disableEmailClick();
		disableVippieIdClick();
	}

	private void disableVippieIdClick() {
		// Clearing the listener and the focusability stops the field from opening its dialog.
		vippieIdView.setOnClickListener(null);
		vippieIdView.setFocusable(false);
	}

	private void disableEmailClick() {
		emailView.setOnClickListener(null);
		emailView.setFocusable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogFacade.debug("MyProfileActivity: onPause");
		// Undoes the registrations made in onResume.
		VippieApplication.getSipManager().getAvatarManager().removeListener(avatarListener);
		statusIconController.removeListener();
	}

	@Override
	protected void onStop() {
		// This dismissal can also cancel a running loadTask. Setting the field to null stops
		// PasswordCallbackImpl from showing the dialog again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogFacade.debug("MyProfileActivity: onDestroy");

		// The save runs only if a profile was loaded and then edited. It continues on a background
		// thread after this activity is destroyed.
		if (userProfile != null) {
			releaseResources();
			if (userProfile.isEdited()) {
				new SaveProfileTask().execute();
			}
		}
		super.onDestroy();
	}

	public void showTextEditor(EditText editText, final Settings settings) {
		showTextEditor(editText, settings, this);
	}

	/**
	 * Static so that other activities can open the same status editor with their own context.
	 */
	public static void showTextEditor(EditText editText, final Settings settings, Activity context) {
		TextFieldEditor editor = new TextFieldEditor(context, settings);
		editor.edit(editText);
	}

	/**
	 * Only a status that differs from getPresenceStatus() is stored and published. A null newStatus
	 * throws.
	 */
	public static void updateServerSetting(final String newStatus) {
		Settings settings = VippieApplication.getSettings();
		if (!newStatus.equals(settings.getPresenceStatus())) {
			settings.setPresenceStatus(newStatus);
			// The new status is published as presence, combined with the avatar's last-change
			// value by ProfileManager.formatMessage.
			sendStatusToSip(ProfileManager.formatMessage(settings.getAvatarLastChange(), newStatus));
		}
	}

	/**
	 * Passes result from previous activity after ending
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnData) {
		// Results other than RESULT_OK are ignored. Camera (1) and gallery (3) results fall
		// through to the crop screen; a crop result (2) starts the upload; code 6 replaces
		// userProfile; unknown codes return.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 6: // details or DID screen
					userProfile = returnData.getParcelableExtra("extraUserProfile");
					return;
				case 1: // camera capture
					break;
				case 2: // crop finished
					// The crop screen's result Uri path is used directly as a file path to decode.
					cropCameraImage(returnData.getData().getPath());
					return;
				case 3: // gallery pick
					String pathString = "";
					Uri uri = returnData.getData();
					String uriString = uri.toString();
					if (!uriString.startsWith("content://com.google.android.apps.photos.content")) {
						pathString = getPathFromUri(uri);
						if (StringUtils.isEmpty(pathString)) {
							showWrongImageProvider();
							return;
						}
						pathString = addFileScheme(pathString);
					} else {
						pathString = uriString;
					}

					avatarUri = Uri.parse(pathString);
					if (StringUtils.isEmpty(avatarUri.toString())) {
						avatarUri = returnData.getData();
					}
					break;
				default:
					return;
			}
			launchCropActivity();
		}
	}

	private String addFileScheme(String pathString) {
		if (!pathString.startsWith("file://")) {
			pathString = "file://" + pathString;
		}
		return pathString;
	}

	private void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to the same fixed temp file that CameraImageSaver later overwrites,
		// uploads and deletes.
		avatarUri = Uri.fromFile(new File("/sdcard/Vippie/avatars/VippieAvatarTemp.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
		try {
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException ex) {
			// Without a camera app, the exception is only printed and the user sees nothing.
			ex.printStackTrace();
		}
	}

	private void pickImageFromGallery() {

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		try {
			intent.setType("image/*");
			// EXTRA_LOCAL_ONLY is added only on SDK 11 or later.
			if (DeviceInfo.getSdkVersion() >= 11) {
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), 3);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	private void launchCropActivity() {
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setDataAndType(avatarUri, "image/*");
		setCropExtras(intent);
		// The crop always writes to the same fixed crop temp file, which CameraImageSaver deletes
		// after the upload.
		intent.putExtra("output", Uri.fromFile(new File("/sdcard/Vippie/avatars/VippieCropTemp.jpg")));
		startActivityForResult(intent, 2);
	}

	private void setCropExtras(Intent intent) {
		// Asks for a 1:1 crop scaled to 400 by 400 pixels.
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
	}

	protected void cropCameraImage(String uri) {
		LogFacade.debug("On crop from camera result");
		if (uri != null) {
			// Decoding runs on the UI thread. If decodeFile returns null, the failure is caught
			// inside CameraImageSaver, and its finally block still deletes the temp files.
			Bitmap bitmap = BitmapFactory.decodeFile(uri);
			cropInProgress = true;
			new Thread(new CameraImageSaver(this, bitmap)).start();
		}
	}

	public String getPathFromUri(Uri uriData) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uriData, projection, null, null, null);

		// stopManagingCursor hands the cursor back to this method, which closes it itself in the
		// finally block.
		stopManagingCursor(cursor);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	private void openDidNumberScreen() {

		Intent intent = new Intent(context, UserDidNumberActivity.class);
		intent.putExtra("extraUserProfile", userProfile);
		startActivityForResult(intent, 6);
	}

	/**
	 * Blocking network call; it is run only from the worker thread that submitVippieId starts.
	 */
	private String sendVippieIdToServer(final String vippieId) {
		LogFacade.debug("MyProfileActivity: setVippieId");
		ProfileManager manager = new ProfileManager();
		final String responseCode = manager.updateUsername(vippieId);

		LogFacade.debug("response for login: " + vippieId + ": " + responseCode);
		return responseCode;
	}

	/**
	 * "408" means the name is taken: the error is shown in the dialog and its progress is toggled
	 * back. "405" and unknown codes show a toast and leave the dialog open. "200" updates the
	 * label, the profile and the lock, then dismisses the dialog.
	 */
	private void applyVippieIdResult(final String resultCode, final String vippieId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if ("408".equals(resultCode)) {
					vippieIdDialog.showError(R.string.set_username_already_in_use_please_choose_another);
					vippieIdDialog.toggleProgress();
				} else if ("405".equals(resultCode)) {
					showStringToast(R.string.set_username_server_error_try_again_later);
				} else if ("200".equals(resultCode)) {
					vippieIdView.setText(vippieId);
					disableVippieIdClick();
					userProfile.setUsername(vippieId);
					vippieIdDialog.dismiss();
				} else {
					showStringToast(R.string.set_username_unexpected_error_try_again_later);
				}
			}
		});

	}

	/**
	 * enabled tells PasswordDialog whether a password is already set.
	 */
	OnClickListener createPasswordClickListener(final boolean enabled) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPasswordDialog(enabled);
			}
		};
	}

	/**
	 * Fill dialog for username change
	 */
	private void showSetVippieIdDialog() {
		LogFacade.debug("MyProfileActivity: showSetVippieIdDialog");
		vippieIdDialog = new SetVippieIdDialog(MyProfileActivity.this);
		vippieIdDialog.setOkClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String vippieId = vippieIdDialog.getVippieId();
				// Progress is switched on before the request; applyVippieIdResult switches it back
				// only for the "408" result.
				vippieIdDialog.toggleProgress();
				submitVippieId(vippieId);
			}

		});
		vippieIdDialog.show();
	}

	protected void submitVippieId(final String vippieId) {
		// The request runs on a plain thread; its result returns to the UI thread through
		// runOnUiThread in applyVippieIdResult.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String resultCode = sendVippieIdToServer(vippieId);
				applyVippieIdResult(resultCode, vippieId);
			}
		}).start();
	}

	private void showPasswordDialog(boolean passwordSet) {
		passwordDialog = new PasswordDialog(this, passwordSet, passwordManager);
		passwordDialog.show();

	}

	public static void sendStatusToSip(String status) {
		PresenceManager pm = VippieApplication.getSipManager().getPresenceManager();
		// Does nothing when no PresenceManager is available.
		if (pm != null) {
			pm.setPresence(2, status);
		}
	}

	private void setupPhoneClick() {
		LogFacade.debug("xxx mPhone.getText()" + phoneView.getText());
		phoneView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangeNumberFragment fragment = new ChangeNumberFragment();
				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = manager.beginTransaction();
				// The fragment replaces the whole content view under its class-name tag, which is
				// the tag onBackPressed looks up. The transaction is not added to the back stack.
				fragmentTransaction.replace(android.R.id.content, fragment, ChangeNumberFragment.class.getSimpleName());
				fragmentTransaction.commit();
			}
		});
	}

	public static Bitmap makeCircularBitmap(Bitmap bitmap) {
		final int bitmapHeight = bitmap.getHeight();
		final int bitmapWidth = bitmap.getWidth();
		// The output is a square whose side is the shorter edge; a 300 by 200 bitmap gives size
		// 200, circle center 100 and radius 96, which leaves a 4 pixel transparent rim.
		int size = Math.min(bitmapHeight, bitmapWidth);
		Bitmap output = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		System.out.println("bitmap w " + bitmap.getWidth() + "bitmap h " + bitmap.getHeight());
		Canvas canvas = new Canvas(output);
		final int color = 0xffffffff; // white
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, size, size);
		final int circleDrawRadius = size / 2;
		final int circleCanvasRadius = (size / 2) - 4;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(circleDrawRadius, circleDrawRadius, circleCanvasRadius, paint);
		// SRC_IN keeps the source only where the white circle was drawn. Because the source
		// rectangle is null, the whole bitmap is scaled into the square, so non-square images are
		// stretched rather than cropped.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);
		return output;

	}

	@Override
	public void toggleMode() {
	}

	@Override
	public void onRegistrationDone(String phone) {
		// ChangeNumberFragment reports the new number here, and the label is updated the same way
		// as on resume.
		updatePhoneText(phone);

	}

	private void showWrongImageProvider() {
		Toast.makeText(context, getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
	}
}
