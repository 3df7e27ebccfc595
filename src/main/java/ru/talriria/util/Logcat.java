/*
 * Routes java.util.logging to the Android log. The static initializer replaces the root logger's
 * handlers with one handler. That handler maps JUL levels to Android priorities, filters by logger
 * name through Log.isLoggable, formats each record as "logger:LEVEL message" and prints it under a
 * single meta tag. setup() derives the meta tag from the package name, and logToFile() starts one
 * logcat subprocess that writes that tag to a file.
 */
package ru.talriria.util;

import android.util.Log;

import java.io.File;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging helper class: adapts java.util.logging Logger for android
 *
 */
public class Logcat {

	public static final String LOGCAT_CALL = "logcat -b main";

	// indexed by Android log priority (VERBOSE = 2 ... WARN = 5)
	private static final String[] LEVEL_NAMES = {
		"DEBUG",
		"DEBUG",
		"DEBUG",    // VERBOSE
		"DEBUG",    // DEBUG
		"INFO",     // INFO
		"WARNING"   // WARN
	};

	/**
	 * Used as the Android tag until setup() replaces it, while each logger's name goes into the
	 * message text.
	 */
	private static String sMetaTag = "talriria.app";

	private static Subprocess sLogFileProcess = null;

	public static void setup() {
		Logcat.sMetaTag = Util.shortClassName(StaticApplication.getContext()
							 .getApplicationInfo().packageName);
	}

	public static String getMetaTag() {
		return sMetaTag;
	}

	//-----------------------------------------------------------------------
	// implementation
	//-----------------------------------------------------------------------

	// conversion declaration from Logger to Android log level
	static int getAndroidLevel(Level level) {
		int value = level.intValue();
		// The thresholds follow JUL level values. SEVERE (1000) maps to ERROR, WARNING (900) to
		// WARN and INFO (800) to INFO. CONFIG (700) and FINE (500) map to DEBUG, and FINER (400)
		// or lower maps to VERBOSE.
		if (value >= 1000) {
			return Log.ERROR;
		} else if (value >= 900) {
			return Log.WARN;
		} else if (value >= 800) {
			return Log.INFO;
		} else if (value >= 500) {
			return Log.DEBUG;
		} else {
			return Log.VERBOSE;
		}
	}

	private static final Formatter FORMATTER = new Formatter() {
		@Override
		public String format(LogRecord record) {
			int level = getAndroidLevel(record.getLevel());
			String levelName;
			// Log.ERROR is 6, which is past the end of the six-entry table, so errors take the
			// "ERROR" name from the else branch.
			if (level < LEVEL_NAMES.length) {
				levelName = LEVEL_NAMES[level];
			} else {
				levelName = "ERROR";
			}
			StringBuilder sb = new StringBuilder();
			sb.append(record.getLoggerName()).append(":")
										.append(levelName).append(" ")
										.append(record.getMessage()).append("\n");
			return sb.toString();
		}
	};

	private static final Handler HANDLER = new Handler() {

		@Override
		public void publish(LogRecord record) {
			int level = getAndroidLevel(record.getLevel());
			String subTag = record.getLoggerName();
		    // Filtering uses the logger name as the tag, not the meta tag used for printing.
		    if (!Log.isLoggable(subTag, level)) {
		        return;
		    }
			try {
				String message = this.getFormatter().format(record);
				Log.println(level, Logcat.sMetaTag, message);
			} catch (Exception e) {
				// Formatting or printing failures go to stderr instead of propagating to the code
				// that logged.
				System.err.println("Error logging: " + Logcat.sMetaTag + ": " + e);
			}
		}

		@Override public void close() {}
		@Override public void flush() {}
	};

	/**
	 * Redirection all JUL logging messages to Android logcat
	 */
	static {
		Logcat.HANDLER.setFormatter(Logcat.FORMATTER);
		// remove existing handlers
		java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
		// The root level is ALL, so every record reaches the handler and Log.isLoggable does the
		// filtering.
		rootLogger.setLevel(Level.ALL);
		Handler[] handlerList = rootLogger.getHandlers();
		for (Handler h : handlerList) {
			rootLogger.removeHandler(h);
		}
		rootLogger.addHandler(Logcat.HANDLER);
	}

	public static Logger getLogger(String subTag) {
		return Logger.getLogger(subTag);
	}

	public static Logger getLogger(Object ownerObject) {
		// Uses the simple class name, so classes with the same name in different packages share
		// one logger.
		return Logger.getLogger(ownerObject.getClass().getSimpleName());
	}


	//-----------------------------------------------------------------------
	// FILE
	//-----------------------------------------------------------------------
	public static void logToFile() {

		// Only one file-logging subprocess is started per process, and later calls do nothing.
		if(Logcat.sLogFileProcess != null) return;

		// stop previous logcat instances
		Util.exec("pkill", "logcat");
		Util.exec("busybox", "pkill", "logcat");

		StringBuilder sb = new StringBuilder();
		// The shell command first clears the main buffer with -c. It then execs logcat, showing
		// only the meta tag at INFO and above, with time stamps. The output goes to "<tag>.log" in
		// the log directory, rotated at 100 kB with up to 200 rotated files kept.
		sb.append(LOGCAT_CALL).append(" -c; ")
		  .append("exec ").append(LOGCAT_CALL).append(" -v time -s -n 200 ")
		  .append(" -f ").append(new File(Paths.getLogDir(), Logcat.sMetaTag + ".log").toString())
		  .append(" -r 100 ")
		  .append(Logcat.sMetaTag).append(":I")
		;

		Logcat.sLogFileProcess = new Subprocess("logcat2f"
				, sb.toString()
				, false
				, 1000
				, null
		);
	}
	//-----------------------------------------------------------------------
	// PERIODIC
	//-----------------------------------------------------------------------
	private static final Runnable mTickRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("tick", "tick");
		}
	};

	/**
	 * Built during class initialization with a 30 000 ms interval and the tick runnable.
	 */
	private static final Periodic mTickPeriodic = new Periodic(new android.os.Handler(),
				1000 * 30,
				mTickRunnable);
}
