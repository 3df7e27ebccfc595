package ru.talriria.util;

/**
 * Runs shell commands as root (su -c).
 */
public class Root {

	/**
	 * Runs the command as root without waiting for it.
	 * @param callback gets what the command printed; null drops it
	 */
	public static void exec(final String command, final Subprocess.SubprocessCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String output = syncExec(command);
				if (callback != null) {
					callback.onGotData(output);
				}
			}
		}, "root").start();
	}

	/**
	 * Runs the command as root and waits for it.
	 * @return what the command printed
	 */
	public static String syncExec(String command) {
		return Util.exec("su", "-c", command);
	}

	public static void setOomAdj(int value) {
		exec("echo " + value + " > /proc/" + android.os.Process.myPid() + "/oom_adj", null);
	}
}
