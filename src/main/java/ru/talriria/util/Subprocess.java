package ru.talriria.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Runs a shell command on its own thread, hands its output to a callback, and starts it again a
 * while after it exits.
 */
public class Subprocess {

	public interface SubprocessCallback {
		void onGotData(String data);
	}

	private final String mName;
	private final String[] mCommand;
	private final SubprocessCallback mCallback;

	/**
	 * @param name the thread's name
	 * @param command the shell command
	 * @param rootFlag true to run the command as root (su)
	 * @param restartDelayMs how long after the command exits it starts again
	 * @param callback gets the output, whole lines at a time; null drops the output
	 */
	public Subprocess(String name, String command, boolean rootFlag, final int restartDelayMs,
			SubprocessCallback callback) {
		mName = name;
		mCommand = new String[] {rootFlag ? "su" : "sh", "-c", command};
		mCallback = callback;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					runOnce();
					Util.sleep(restartDelayMs);
				}
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void runOnce() {
		try {
			ProcessBuilder builder = new ProcessBuilder(mCommand)
					.redirectError(ProcessBuilder.Redirect.INHERIT);
			if (mCallback == null) {
				builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			}
			Process process = builder.start();
			if (mCallback != null) {
				readOutput(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			}
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			Logcat.getLogger(this).warning(mName + " exc: " + e);
		}
	}

	private void readOutput(Reader reader) throws IOException {
		StringBuilder pending = new StringBuilder();
		char[] buf = new char[4096];
		for (int len; (len = reader.read(buf)) != -1; ) {
			pending.append(buf, 0, len);
			int end = pending.lastIndexOf("\n") + 1;
			if (end > 0) {
				mCallback.onGotData(pending.substring(0, end));
				pending.delete(0, end);
			}
		}
		if (pending.length() > 0) {
			mCallback.onGotData(pending.toString());
		}
	}
}
