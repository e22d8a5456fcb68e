/*
 * Start screen of registration with two rows: the login row opens RegistrationActivity on its
 * first tab, and the register row opens it on its second tab. Both row captions are string
 * resources with the app name filled in and are rendered through Html.fromHtml. Pressing back
 * leaves this screen, starts Main with CLEAR_TOP and an integer extra key_extra of 1, and
 * finishes.
 */
package unique.packagename.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import unique.packagename.BaseActivity;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.registration.fragment.RegistrationActivity;

public class BeginActivity extends BaseActivity {

	private TableRow loginRow;
	private TextView loginIdText;
	private TextView registerIdText;
	private TableRow registerRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_begin);
		initViews();
	}

	private void initViews() {
		loginRow = (TableRow) findViewById(R.id.login_id);
		loginRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin();
			}
		});

		registerIdText = (TextView) findViewById(R.id.register_id_text);
		// Html.fromHtml renders any markup in the caption after String.format has put the app name
		// in.
		registerIdText.setText(Html.fromHtml(String.format(getString(R.string.registration_sign_id), getString(R.string.app_name))));
		registerRow = (TableRow) findViewById(R.id.register_id);
		registerRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRegister();
			}
		});

		loginIdText = (TextView) findViewById(R.id.login_id_text);
		loginIdText.setText(Html.fromHtml(String.format(getString(R.string.registration_have_id), getString(R.string.app_name))));
	}

	protected void openLogin() {
		Intent intent = new Intent(this, RegistrationActivity.class);
		intent = RegistrationActivity.withFirstTab(intent);
		startActivity(intent);
	}

	protected void openRegister() {
		Intent intent = new Intent(this, RegistrationActivity.class);
		intent = RegistrationActivity.withSecondTab(intent);
		startActivity(intent);
	}

	/**
	 * After the default back handling, Main is started with CLEAR_TOP so that activities above an
	 * existing Main are removed, and this screen then finishes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		returnToMain();
		finish();
	}

	private void returnToMain() {
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("key_extra", 1);
		startActivity(intent);
	}

}
