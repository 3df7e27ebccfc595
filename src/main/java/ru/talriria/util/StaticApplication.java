package ru.talriria.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

/**
 * The application class: keeps the application context for the static helpers and sets up
 * logging and the app settings before anything else runs.
 */
public class StaticApplication extends Application {

	private static Context sContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		Logcat.setup();
		Config.setup();
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * Grants every permission that the manifest requests, through the package manager as root.
	 */
	public static void grantAllPermissions() {
		String packageName = sContext.getPackageName();
		try {
			PackageInfo info = sContext.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null) {
				return;
			}
			for (String permission : info.requestedPermissions) {
				Root.exec("pm grant " + packageName + " " + permission, null);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logcat.getLogger("StaticApplication").warning("Grant permissions exc: " + e);
		}
	}

	/**
	 * Puts the app on the device-idle whitelist, so doze does not stop it.
	 */
	public static void disableDoze() {
		Root.exec("dumpsys deviceidle whitelist +" + sContext.getPackageName(), null);
	}

	public static void showToast(final int resId, final boolean longFlag) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(sContext, resId, longFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * @return true when the app may show overlay windows (the second screen needs them)
	 */
	public static boolean checkSystemAlert() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(sContext);
		}
		return true;
	}
}
