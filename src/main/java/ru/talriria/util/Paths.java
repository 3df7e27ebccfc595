package ru.talriria.util;

import java.io.File;

/**
 * The app's folders.
 */
public class Paths {

	public static File getTmpDir() {
		return StaticApplication.getContext().getCacheDir();
	}

	public static File getLogDir() {
		File dir = new File(StaticApplication.getContext().getFilesDir(), "log");
		dir.mkdirs();
		return dir;
	}
}
