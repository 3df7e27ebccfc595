/*
 * Shows a login dialog that takes a "name" or "name@domain" entry plus a password, stores the
 * parts in the API auth preferences and closes. The dialog also closes when the hide action is
 * broadcast. A static flag records whether an instance sits between onResume and onPause, so other
 * code can ask isVisible().
 */
package ru.talriria.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talriria.util.Logcat;
import ru.talriria.util.StaticApplication;

/**
 * Login dialog Activity. Accepts new account information
 * and saves it into SharedPreferences.
 */
public class ApiLoginActivity extends Activity {

	public static final String ACTION_HIDE_LOGIN_DIALOG
			= "r.s.api.action.HIDE_LOGIN_DIALOG";

	public static final Logger LOGGER = Logcat.getLogger(ApiService.TAG);

	public static final Pattern LOGIN_REGEX = Pattern.compile(
										  "^(\\w+)(\\@([\\w+\\.\\-\\/]+))?$"
										, Pattern.CASE_INSENSITIVE);

	/**
	 * Static, so it is shared by every instance and reflects whichever one last resumed or paused.
	 */
	private static boolean sVisible = false;

	private SharedPreferences mPreferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_login);
		setTitle(  getApplicationInfo().loadLabel(getPackageManager())
				+ ": " + getString(R.string.api_auth_data));
		// Touching outside the dialog does not close it, so only the button or the hide broadcast
		// ends it.
		setFinishOnTouchOutside(false);

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mHideReceiver,		new IntentFilter(ACTION_HIDE_LOGIN_DIALOG));

		mPreferences = getSharedPreferences(ApiService.PREFS_API_AUTH, MODE_PRIVATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mHideReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		sVisible = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		sVisible = false;
	}

	/**
	 * Callback for button click on dialog window
	 */
	public void onEnterLogoPass(View view) {
		String newLogin = ((EditText)findViewById(R.id.login)).getText().toString();
		String newPassword = ((EditText)findViewById(R.id.password)).getText().toString();

		Context context = StaticApplication.getContext();
		final String defaultDomain = context.getResources().getString(R.string.default_domain);

		// matches() needs the whole entry to fit the pattern, so entries such as "a b" or "@host"
		// fail and nothing is stored.
		Matcher m = LOGIN_REGEX.matcher(newLogin);
		if(m.matches()) {
			String loginField = m.group(1);

			String domainField = m.group(3);
			// With no "@domain" part, the domain comes from the default_domain resource.
			if(domainField == null) {
				domainField = defaultDomain;
			}
			
			LOGGER.info("Change API auth data: " + newLogin);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(ApiService.FIELD_LOGIN, loginField);
			editor.putString(ApiService.FIELD_DOMAIN, domainField);
			editor.putString(ApiService.FIELD_PASSWORD, newPassword);
			// commit() writes synchronously, so the values are stored before finish() runs.
			editor.commit();
		} else {
			LOGGER.severe("Incorrect API auth data: " + newLogin);
		}

		// Runs in both branches, so invalid input also closes the dialog, leaving the old
		// preferences unchanged.
		finish();
	}

	public static boolean isVisible() {
		return sVisible;
	}

	private BroadcastReceiver mHideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
