/*
 * Connects the app to an HTTPS JSON API. It builds the base URL from a stored domain, keeps a
 * persistent UUID, and logs in with stored credentials to get a session id. Every other call needs
 * that session id: without it, a non-auth request sleeps and uses up an attempt. Requests run as
 * AsyncTasks on three single-thread executors, picked by method and retry count. Events from the
 * server arrive by long poll or by listing event ids and then taking each id; mDoLongPollFlag
 * switches between the two, and a 403 "Bad session key" reply clears it along with the session.
 * Lines read from a logcat subprocess are merged by text into a counted map that mLogRunnable
 * sends to the server.
 */
package ru.talriria.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talriria.util.HTTPLoader;
import ru.talriria.util.Logcat;
import ru.talriria.util.Periodic;
import ru.talriria.util.StaticApplication;
import ru.talriria.util.Subprocess;
import ru.talriria.util.TLSLevelSocketFactory;
import ru.talriria.util.Util;

/**
 * Сервис доступа к API сервера.
 */
public class ApiService {

	/**
	 * TAG serves as the logger tag and as the Log.isLoggable key that switches on printing of
	 * URLs, headers and bodies in both HTTP tasks.
	 */
	public static final String TAG = "ApiService";
	public static final Logger LOGGER = Logcat.getLogger(TAG);

	/**
	 * Ресурсы и методы для доступа к API
	 */
	private static final String URL_PREFIX_HTTPS = "https://";
	private static final String URL_PREFIX_API = "api.";
	private static final String URL_PATH = "/api/";
	/**
	 * The long poll URL appends this suffix, then the session id, to the base URL.
	 */
	private static final String URL_SUFFIX_LP = "pub/lp/";
	public static final String METHOD_AUTHENTICATE = "authenticate";
	public static final String METHOD_GET_CONFIG = "get_terminal_config";
	public static final String METHOD_LOG = "add_terminal_log";
	public static final String METHOD_GET_EVENT_IDS = "get_terminal_event_handler_ids";
	public static final String METHOD_TAKE_EVENT_BY_ID = "terminal_take_event_by_handler_id";
	public static final String METHOD_ADD_EVENT = "add_event";
	public static final String METHOD_PING = "add_terminal_ping";

	/**
	 * Широковещательные сообщения API сервиса.
	 */
	public static final String ACTION_SET_ACTIVE = "api.action.SET_ACTIVE";
	public static final String EXTRA_IS_ACTIVE = "isActive";


	/**
	 * Специалные значения API.
	 */
	public static final String HANDLER_TERMINAL = "TERMINAL";
	public static final String HANDLER_PIN_PAD = "PIN_PAD";
	/**
	 * Compared with the "error" field of a 403 reply body in call(); a match drops the session so
	 * the periodic auth logs in again.
	 */
	public static final String ERROR_BAD_KEY = "Bad session key";

	/**
	 * Типы событий от сервера к терминалу.
	 */
	public static final String EVENT_PRINT_BILL = "PRINT_BILL";
	public static final String EVENT_DEVICE_ACTION = "DEVICE_ACTION";
	public static final String EVENT_DEVICE_EVENT = "DEVICE_EVENT";
	public static final String EVENT_DEVICE_GET_ACTIONS_REQUEST = "DEVICE_GET_ACTIONS_REQUEST";
	public static final String EVENT_DEVICE_SET_PARAMETER = "DEVICE_SET_PARAMETER";
	public static final String EVENT_BROWSER_RESTART = "BROWSER_RESTART";
	public static final String EVENT_BROWSER_REDIRECT = "BROWSER_REDIRECT";
	public static final String EVENT_BROWSER_OPEN_LINK = "BROWSER_OPEN_LINK";
	public static final String EVENT_BROWSER_CLEAR_CACHE = "BROWSER_CLEAR_CACHE";
	public static final String EVENT_BROWSER_SET_TOKEN = "BROWSER_SET_TOKEN";
	public static final String EVENT_BROWSER_SET_CONFIG = "BROWSER_SET_CONFIG";
	public static final String EVENT_BROWSER_STARTED = "BROWSER_STARTED";
	public static final String EVENT_BROWSER_EXEC_JS = "BROWSER_EXEC_JS";
	public static final String EVENT_BROWSER_TIMEOUT = "BROWSER_TIMEOUT";
	public static final String EVENT_SECOND_BROWSER_EXEC_JS = "SECOND_BROWSER_EXEC_JS";
	public static final String EVENT_SECOND_BROWSER_REDIRECT = "SECOND_BROWSER_REDIRECT";
	public static final String EVENT_DEVICE_GET_ACTIONS_REPLY = "DEVICE_GET_ACTIONS_REPLY";

	// Наш экземпляр ядра пинпада шлет нам:
	public static final String EVENT_PIN_PAD_READY_TO_ACCEPT_MONEY = "PIN_PAD_READY_TO_ACCEPT_MONEY";
	public static final String EVENT_PIN_PAD_ACCEPT_MONEY = "PIN_PAD_ACCEPT_MONEY";
	public static final String EVENT_PIN_PAD_CANCEL_MONEY = "PIN_PAD_CANCEL_MONEY";

	// Мы шлем нашему экземпляру при обнаружении события на пинпаде или терминале:
	public static final String EVENT_TERMINAL_CANCEL_MONEY = "TERMINAL_CANCEL_MONEY";
	public static final String EVENT_TERMINAL_OUT_OF_SERVICE = "TERMINAL_OUT_OF_SERVICE";
	public static final String EVENT_COMMAND_RESULT = "PIN_PAD_COMMAND_RESULT";
	public static final String EVENT_IN_SERVICE = "PIN_PAD_IN_SERVICE";
	public static final String EVENT_OUT_OF_SERVICE = "PIN_PAD_OUT_OF_SERVICE";
	public static final String EVENT_SHELL_RESET = "PIN_PAD_SHELL_RESET";

	// Мы шлем нашему экземпляру пинпада и предлагаем ему сделать:
	public static final String EVENT_EXECUTE_COMMAND = "PIN_PAD_EXECUTE_COMMAND";

	/**
	 * Поля интерфейса API.
	 */
	public static final String FIELD_ACTION = "action";
	public static final String FIELD_DOMAIN = "domain";
	public static final String FIELD_ROLE = "role";
	public static final String FIELD_LOGIN = "login";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_SESSION = "session";
	public static final String FIELD_DDATE = "ddate";
	public static final String FIELD_UUID = "uuid";
	public static final String FIELD_RESULT = "result";
	public static final String FIELD_ERROR = "error";
	public static final String FIELD_TEXT = "text";
	public static final String FIELD_LEVEL = "level";
	public static final String FIELD_MODULE = "module";
	/**
	 * eventsToArray reads each event id from this key of the listing records.
	 */
	public static final String FIELD_GET_DEP_IDS = "get_handler_event_dep_ids";
	public static final String FIELD_COUNT = "count";
	public static final String FIELD_LIMIT = "limit";
	public static final String FIELD_PARAMETERS = "parameters";
	public static final String FIELD_HANDLER_EVENT_ID = "handler_event_id";
	public static final String FIELD_HANDLER_EVENT_DEP_ID = "handler_event_dep_id";
	public static final String FIELD_EVENT_ID = "event_id";
	public static final String FIELD_MASTER_EVENT_ID = "master_event_id";
	public static final String FIELD_DEVICE = "device";
	public static final String FIELD_PARAMETER = "parameter";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_COMMENT = "comment";
	public static final String FIELD_CATEGORY = "category";
	public static final String FIELD_URL = "url";
	public static final String FIELD_HEADERS = "headers";
	public static final String FIELD_METHOD = "method";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_TIMEOUT = "timeout";
	public static final String FIELD_RETRIES = "retries";
	public static final String FIELD_PARAMS = "params";
	public static final String FIELD_EVENT = "event";
	public static final String FIELD_COMMAND = "command";
	public static final String FIELD_COMMAND_RESULT = "command_result";
	public static final String FIELD_BILL = "bill";
	public static final String FIELD_BOOKING_KEY = "booking_key";
	public static final String FIELD_SUM = "sum";
	public static final String FIELD_MAX_SUM = "max_sum";
	public static final String FIELD_MONEY_IN = "money_in";
	public static final String FIELD_MONEY_OUT = "money_out";
	public static final String FIELD_CURRENCY = "currency";
	public static final String FIELD_RRN = "rrn";
	public static final String FIELD_JS_CODE = "js_code";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_STATUS_TEXT = "statusText";
	public static final String FIELD_TIME = "time";
	public static final String FIELD_EVENT_TYPE = "event_type";
	public static final String FIELD_PAYMENT_TYPE = "payment_type";
	public static final String FIELD_HANDLER = "handler";
	public static final String FIELD_REDIRECT_URL = "redirect_url";
	public static final String FIELD_SYS_PAY_WEB = "sys_pay_web";
	public static final String FIELD_USER = "user";
	public static final String FIELD_TOKEN_KEY = "token_key";
	/**
	 * Query parameter that carries the session id; the HTTP task adds it on every attempt of every
	 * non-auth call.
	 */
	public static final String PARAM_SID = "sid";
	public static final String FIELD_TRANSACTION_KEY = "transaction_key";
	public static final String FIELD_ENABLED = "enabled";
	public static final String FIELD_ALL = "all";
	public static final String FIELD_CONFIG = "config";

	/**
	 * All intervals and timeouts here are in milliseconds; AUTH_INTERVAL is 10 s.
	 */
	private static final int AUTH_INTERVAL = 10 * 1000;
	private static final int EVENTS_INTERVAL = 3 * 1000; // Период опроса сервера по событиям с терминалом
	private static final int LOG_INTERVAL = 30 * 1000;  	// Период отправки журнала телеметрии на сервер

	public static final String PREFS_API_AUTH = TAG + ".AuthData";

	/**
	 * Passed as the connection timeout for the long poll, so one poll waits up to 5 minutes for
	 * events.
	 */
	private static final int LONG_POLL_TIMEOUT = 300 * 1000;
	/**
	 * Caps the pause between network retries; see the backoff in ApiHttpLoadTask.
	 */
	private static final int RETRY_ERROR_TIMEOUT = 5 * 1000;
	/**
	 * Sleep taken by a non-auth attempt that finds no session, which gives the login time to
	 * finish.
	 */
	private static final int RETRY_AUTH_TIMEOUT = 16 * 1000;
	/**
	 * Ten minutes: setActive stays true this long after the last success, and mEventsRunnable
	 * treats event locks older than this as stale and drops them.
	 */
	private static final int ACTIVE_THRESHOLD_TIME = 600 * 1000;

	/** Формат входящих даты и времени */
	public static final DateFormat IN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
	// используемый формат "yyyy-MM-dd HH:mm:ss.SSS"
	public static final DateFormat OUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


	/**
	 * Держатель единственного экземпляра для создания
	 * экземпляра сервиса в нужный момент.
	 */
	private static class SingletonHolder {
		/**
		 * The holder class is loaded only on the first getInstance call, so the constructor runs
		 * then, once, with the JVM's class-init locking.
		 */
		public static final ApiService HOLDER_INSTANCE = new ApiService();
	}

	/**
	 * These statics are filled in by the constructor; makeUrl, setUuid and checkConnection read
	 * them.
	 */
	private static Context sContext = null;
	private static SharedPreferences sPreferences = null;
	private static ConnectivityManager sConnManager = null;

	/**
	 * Получение единственного экземпляра.
	 * @return единственный экземпляр сервиса
	 */
	public static ApiService getInstance() {
		// Every caller shares this one instance and its session, executors and log buffers.
		return SingletonHolder.HOLDER_INSTANCE;
	}

	/**
	 * Шаблон для разбора сообщений логгера на модуль и уровень.
	 */
	private static final Pattern LOG_PATTERN = Pattern.compile("^(\\w+):([A-Z]+) ");

	/**
	 * Sent as the "handler" field in every request body; the value HANDLER_TERMINAL also adds role
	 * "browser" to non-auth calls.
	 */
	private String mHandlerField = "";
	private String mUuidField = "";
	/**
	 * Rebuilt by makeUrl at each login, so a domain changed in the settings applies from the next
	 * authentication.
	 */
	private String mUrl = "";
	/**
	 * Volatile because the background HTTP tasks read it while main-thread callbacks set or clear
	 * it; an empty value means logged out.
	 */
	private volatile String mSessionId = "";
	/**
	 * Set by the first successful login; after that, login failures no longer open the login
	 * screen.
	 */
	private volatile boolean mWasLoggedIn = false;
	/**
	 * True while an authenticate request is in flight; only the login result wrapper clears it.
	 */
	private volatile boolean mAuthLock = false;
	private volatile boolean mActiveFlag = false;
	private volatile long mLastActiveTime = 0;
	private volatile boolean mConnectedFlag = false;
	private volatile String mConnectionType = "";
	/**
	 * True means mEventsRunnable long-polls; false means it lists event ids through
	 * METHOD_GET_EVENT_IDS.
	 */
	private volatile boolean mDoLongPollFlag = false;
	/**
	 * Sent as the quoted time parameter of the long poll URL and replaced by the time field of
	 * each event received.
	 */
	private volatile String mLastLPTime = "Tue, 24 Aug 2021 11:41:45 GMT";
	
	/**
	 * Each executor has one thread, so calls that share an executor run strictly one after
	 * another. Keeping auth and event calls apart from slow, many-retry calls stops those from
	 * blocking them.
	 */
	private final Executor mEventExecutor = Executors.newSingleThreadExecutor();
	private final Executor mShortExecutor = Executors.newSingleThreadExecutor();
	private final Executor mLongExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Класс закрытый для создания экземпляров из вне.
	 * Единственный экземпляр создается при первом обращении к нему.
	 * @see ApiService#getInstance()
	 */
	private ApiService() {
		// The order matters: the context must exist before the preferences are read, and makeUrl
		// and setUuid both need sPreferences.
		sContext = StaticApplication.getContext();
		sPreferences = sContext.getSharedPreferences(PREFS_API_AUTH, Context.MODE_PRIVATE);
		sConnManager = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Every HTTPLoader connection uses this factory; on an SSL handshake failure the HTTP task
		// asks it to switch TLS level.
		HTTPLoader.setSSLSocketFactory(TLSLevelSocketFactory.getInstance());
		makeUrl();
		setUuid();
		startLogcatSender();
	}

	/**
	 * Устанавливает уникальное имя приложеня или терминала для запросов к серверу.
	 * @param handler имя приложения
	 */
	public void setHandler(String handler) {
		// A null handler is ignored and the previous value is kept.
		if (handler != null) {
			mHandlerField = handler;
		}
	}

	/**
	 * Проверка признака авторизации на сервере.
	 * @return true при наличии удачной авторизации.
	 */
	public boolean isLoggedIn() {
		// A session sent as JSON null can reach optString as the text "null", so that text also
		// counts as logged out.
		return mSessionId != null && !mSessionId.isEmpty() && !"null".equals(mSessionId);
	}
	
	/**
	 * Признак наличия соединения с сетью.
	 * @return true при наличии соединения
	 */
	public boolean isConnected() {
		return mConnectedFlag;
	}
	
	/**
	 * Формирует текущую дату и время для логов.
	 * @return строка в формате вывода логгера
	 */
	public String dateText() {
		return OUT_DATE_FORMAT.format(new Date());
	}

	/**
	 * Признак активности соединения с APIидом.
	 * @return true при наличии активности
	 */
	public boolean isActive() {
		// Needs both a successful exchange within the threshold window and a current session.
		return  mActiveFlag && isLoggedIn();
	}

	/**
	 * Проверка состояния соединения (наличия, типа)
	 * @return true при наличии соединения с интернетом
	 */
	public boolean checkConnection() {
		boolean connectedFlag = false;
		String connectionType = "";

		// Returns null when there is no active network; the flag then stays false and the type
		// stays empty.
		NetworkInfo netInfo = sConnManager.getActiveNetworkInfo();
		if (netInfo != null) {
			connectedFlag = netInfo.isConnected();
			connectionType = netInfo.getTypeName();
		}

		// Logs only on a change of state or type, so repeated checks before each attempt stay
		// quiet; netInfo is non-null whenever connectedFlag is true.
		if (connectedFlag != mConnectedFlag || !connectionType.equals(mConnectionType)) {
			if (connectedFlag) {
				LOGGER.info("Connected: " + connectionType + " " + netInfo.getExtraInfo());
			} else {
				LOGGER.warning("Disconnected");
			}
		}

		mConnectedFlag = connectedFlag;
		mConnectionType = connectionType;
		return connectedFlag;
	}

	/**
	 * Установка активности сообщениями к серверу.
	 * @param activeFlag признак успешного сообщения
	 */
	private synchronized void setActive(boolean activeFlag) {
		// Only a success moves the timestamp, so a failure just re-checks the window. Example:
		// success at 0 min and failure at 5 min leaves it active; a failure at 11 min turns it
		// inactive. The broadcast goes out only on such a change.
		long now = System.currentTimeMillis();
		if (activeFlag) {
			mLastActiveTime = now;
		}
		boolean realActive = (now < mLastActiveTime + ACTIVE_THRESHOLD_TIME);

		if (realActive != mActiveFlag) {
			mActiveFlag = realActive;
			Intent i = new Intent(ACTION_SET_ACTIVE);
			i.putExtra(EXTRA_IS_ACTIVE, mActiveFlag);
			Context ctx = StaticApplication.getContext();
			ctx.sendBroadcast(i);
		}
	}

	/**
	 * Формирует адрес для доступа к серверу с учетом текущего домена.
	 */
	private void makeUrl() {
		String defaultDomain = sContext.getResources().getString(R.string.default_domain);
		String domain = sPreferences.getString(FIELD_DOMAIN, defaultDomain);
		if (! domain.contains("/")) {
			domain = URL_PREFIX_API + domain + URL_PATH;
		}
		
		mUrl = URL_PREFIX_HTTPS + domain;
		if (! mUrl.endsWith("/")) {
			mUrl += "/";
		}
	}
	
	/**
	 * Установка уникального идентификтора для аутентификации на сервере.
	 */
	private void setUuid() {
		// The UUID is generated only when none is stored; commit writes it synchronously, so the
		// same id is sent at every later authentication.
		String uuid = sPreferences.getString(FIELD_UUID, "");
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sPreferences.edit();
			editor.putString(FIELD_UUID, uuid);
			editor.commit();
		}
		mUuidField = uuid;
	}

	/**
	 * Отсылает POST запрос указанным методом API.
	 * @param method метод API
	 * @param data данные запроса
	 * @param callback калбэк с результатом запроса
	 * @param params диктнарий с дополнительными реквизитами запроса
	 * @param retries число попыток
	 * @see ApiHttpLoadTask
	 * @see ApiService#urlQueryString(JSONObject)
	 * @return асинхронный запрос к серверу
	 */
	public ApiHttpLoadTask call(String method, JSONObject data, ApiCallback callback, JSONObject params, int retries) {
		ApiHttpLoadTask apiCall = new ApiHttpLoadTask() {
			@Override
			protected void onPostExecute(JSONObject result) {
				// A null result is replaced by an empty object, so callbacks never receive null.
				if (result == null) {
					result = new JSONObject();
				}	
				try {
					// optInt defaults to 999, so a result without a status is never taken for a
					// 403.
					if (result.optInt(FIELD_STATUS, 999) == HttpURLConnection.HTTP_FORBIDDEN) {
						JSONObject reply = new JSONObject(result.getString(FIELD_DATA));
						if (ERROR_BAD_KEY.equals(reply.getString(FIELD_ERROR))) {
							// Clearing the session makes isLoggedIn false, so mAuthRunnable logs
							// in again; clearing the poll flag makes the next events tick list ids
							// instead of long-polling with a dead session.
							mSessionId = "";
							mDoLongPollFlag = false;
						}
					}
				} catch (JSONException e) {
					LOGGER.severe("Handle 403 error: " + e);
				}

				try {
					if (callback != null) {
						// Exceptions thrown by the callback are caught and logged, so one faulty
						// handler cannot break the task's completion.
						callback.onGotResult(result);
					}
				} catch (Exception e) {
					LOGGER.severe("Callback for " + method + " error: " + e);
				}
			}
		};

		try {			
			boolean isAuth = METHOD_AUTHENTICATE.equals(method);

			// Retry counts below 1 become 1.
			int maxRetries = Math.max(1, retries);
			if (data == null) {
				data = new JSONObject();
			}
			// The role field is put into the caller's data object itself.
			if (! isAuth && HANDLER_TERMINAL.equals(mHandlerField)) {
				data.put(FIELD_ROLE, "browser");
			}
			
			// The caller's params object becomes the request: method, data and retries are written
			// into it, and a headers entry in it is sent as HTTP headers by the task.
			JSONObject request = params;
			if (request == null) {
				request = new JSONObject();
			}
			request.put(FIELD_METHOD, method);
			request.put(FIELD_DATA, data);
			request.put(FIELD_RETRIES, maxRetries);
			
			// The task always expects a params object, because it puts the session id into it; so
			// one is created when missing.
			JSONObject httpParams = request.optJSONObject(FIELD_PARAMS);
			if (httpParams == null) {
				httpParams = new JSONObject();
				request.put(FIELD_PARAMS, httpParams);
			}

			// Executor choice: authenticate, event listing and event taking use the event
			// executor. Other calls with at most 5 retries use the short executor, and the rest
			// use the long one. Example: a log send (1 retry) goes to the short executor.
			Executor executor = mLongExecutor;
			if (isAuth ||
					METHOD_GET_EVENT_IDS.equals(method) || METHOD_TAKE_EVENT_BY_ID.equals(method)) {
				executor = mEventExecutor;
			} else if (maxRetries <= 5) {
				executor = mShortExecutor;
			}

			// executeOnExecutor returns this same task, so callers can keep or cancel it.
			return (ApiHttpLoadTask)apiCall.executeOnExecutor(executor, request);

		} catch (JSONException e) {
			LOGGER.severe("Call " + method + " error: " + e);
		}
		// Null is returned only when building the request throws a JSONException.
		return null;
	}

	/**
	 * Отсылает POST запрос указанным методом API с одной попыткой.
	 * @see #call(String, JSONObject, ApiCallback, JSONObject, int)
	 * @return асинхронный запрос к серверу
	 */
	public ApiHttpLoadTask call(String method, JSONObject data, ApiCallback callback, JSONObject params) {
		// Uses a single attempt, so a network error ends the call with no retry.
		return call(method, data, callback, params, 1);
    }

	/**
	 * Создает запрос авторизации по учетным данным из настроек.
	 * @param callback калбэк с результатом аутентификации
	 * @return асинхронный запрос к серверу
	 */
	public ApiHttpLoadTask login(ApiLoginCallback callback, boolean finalLogin) {
		// The session is dropped first, even if the method then returns early, so other calls wait
		// for the new login.
		mSessionId = "";
		mDoLongPollFlag = false;

		String user = sPreferences.getString(FIELD_LOGIN, "");
		String password = sPreferences.getString(FIELD_PASSWORD, "");
		// With no stored credentials, the login screen is opened and no request is sent.
		if (user.isEmpty() || password.isEmpty()) {
			LOGGER.warning("API: Enter new auth data");
			startLoginActivity();
			return null;
		}

		// Only one login may be in flight; an overlapping call returns null without sending
		// anything.
		synchronized (this) {
			if (mAuthLock) {
				LOGGER.warning("Auth call overlap");
				return null;
			}
			mAuthLock = true;
		}

		try {
			JSONObject authInfo = new JSONObject();
			authInfo.put(FIELD_USER, user);
			authInfo.put(FIELD_PASSWORD, password);
			authInfo.put(FIELD_UUID, mUuidField);

			ApiCallback wrapper = new ApiCallback() {
				@Override
				public void onGotResult(JSONObject result) {
					boolean success = false;

					try {
						// The server's JSON reply arrives as text in the data field and is parsed
						// again here.
						JSONObject data = new JSONObject(result.getString(FIELD_DATA));
						mSessionId = data.optString(FIELD_SESSION, "");
						if (isLoggedIn()) {
							LOGGER.info("Login success as " + user);
							mWasLoggedIn = true;
							mDoLongPollFlag = true;
							success = true;
						} else {
							int code = data.optInt(FIELD_RESULT, -9999);
							String text = data.optString(FIELD_TEXT, "");
							LOGGER.severe("Login failed: " + code + " " + text);
							// The login screen opens only before any successful login and only for
							// result codes -1010 or -1030; other failures are logged and left to
							// the next periodic attempt.
							if (! mWasLoggedIn && (code == -1010 || code == -1030)) {
								startLoginActivity();
							}
						}
					} catch (JSONException e) {
						LOGGER.severe("Login data error: " + e);
					}

					try {
						// The callback also runs with false after a parse error; a null callback
						// throws here, and the catch logs it.
						callback.onLoggedIn(success, mSessionId);
					} catch (Exception e) {
						LOGGER.severe("Login callback error: " + e);
					}

					// The lock is released only after the callback has run, so a new login cannot
					// start from inside it.
					mAuthLock = false;
				}
			};

			// The URL is rebuilt right before authenticating, so it reflects the current domain
			// setting.
			makeUrl();
			LOGGER.info("Login as " + user + " on " + mUrl);
			return call(METHOD_AUTHENTICATE, authInfo, wrapper, null);

		} catch (JSONException e) {
			LOGGER.severe("Login exception " + e);
		}
		return null;
	}

	/**
	 * Вызов активити авторизации пользователя.
	 */
	private void startLoginActivity() {
		// Stops a second login screen from stacking when several failures happen in a row.
		if (ApiLoginActivity.isVisible()) {
			return;
		}
		Intent i = new Intent(sContext, ApiLoginActivity.class);
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sContext.startActivity(i);
	}

	/**
	 * Опрашвает серевер о событиях терминала.
	 * @param callback калбэк для обработки очередного события
	 * @return асинхронный запрос к серверу
	 */
	public ApiLongPollTask longPoll(ApiCallback callback) {
		// Long polls have no retry loop and run on the event executor, one after another with
		// listing and take calls.
		ApiLongPollTask pollCall = new ApiLongPollTask() {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (callback != null) {
						if (result == null) {
							result = new JSONObject();
						}
						callback.onGotResult(result);
					}
				} catch (Exception e) {
					LOGGER.severe("Callback for longpoll error: " + e);
				}
			}
		};	
		return (ApiLongPollTask)pollCall.executeOnExecutor(mEventExecutor);
    }

	/**
	 * Кодирует строку запроса для URL.
	 * @param dict диктонарий кирил. и латинск. буквами
	 * @return строка для URL
	 */
	public static final String urlQueryString(JSONObject dict) {
	    // A null dictionary gives an empty query string.
	    if (dict == null) {
	    	return "";
	    }
	    
	    StringBuilder out = new StringBuilder();
	    boolean firstFlag = true;

	    // Keys come out in the JSON object's iteration order. Values are turned into text and
	    // URL-encoded as UTF-8; names are not encoded. Example: {"sid":"a b"} gives sid=a+b.
	    Iterator<String> names = dict.keys();
	    while (names.hasNext()) {
		    if (! firstFlag) {
		    	out.append("&");
		    }
		    firstFlag = false;
		    
	    	try {
	    		String name = names.next();
	    		out.append(name)
		    		.append("=")
		    		.append(URLEncoder.encode(dict.get(name).toString(), "UTF-8"));
	    	}  catch (Exception e) {
	    	}	    		
	    }

	    return out.toString();
	}

	/**
	 * Коллбэк для обработки результатов вызова метода API или ошибки вызова.
	 */
	public interface ApiCallback {
		/**
		 * Обработка результата запроса к серверу.
		 * @param result ответ сервера с реквизитами
		 */
		void onGotResult(JSONObject result);
	}
	
	/**
	 * Коллбэк для обработки результатов вызова метода API или ошибки вызова.
	 */
	public interface ApiLoginCallback {
		/**
		 * Производит обработку авторизации (по завершению асинхронного метода).
		 * @param successFlag true, если авторизация успешная, или false иначе
		 * @param sessionId идентификатор сессии (полученный от сервера)
		 */
		void onLoggedIn(boolean successFlag, String sessionId);
	}
	
	/**
	 * Коллбэк для обработки событий от терминала.
	 */
	public interface ApiEventCallback {
		/**
		 * Принимает очередное событие для отдачи ядру.
		 * @param event реквизиты события
		 */
		void onGotEvent(JSONObject event);
	}
	
	/**
	 * Поток-ассинхронная задача выполнения запроса к серверу.
	 */
	public abstract class ApiHttpLoadTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			if (params.length == 0) {
				return null;
			}
			
			JSONObject apiCall;
			try {
				// Starts as status 999 "Unknown error", so a caller whose attempts were all
				// skipped for lack of a session gets this result.
				JSONObject result = makeResult(999, "Unknown error");
				 
				// Достаем параметры из временного словаря в присланных параметрах.
				apiCall = params[0];
				String method = apiCall.getString(FIELD_METHOD);
				boolean isAuth = METHOD_AUTHENTICATE.equals(method);

				JSONObject queryParams = apiCall.optJSONObject(FIELD_PARAMS);
				JSONObject callData = apiCall.optJSONObject(FIELD_DATA);
				if (callData == null) {
					callData = new JSONObject();
				}
				// Every request body carries the handler name.
				callData.put(FIELD_HANDLER, mHandlerField);
				
				String httpBody = callData.toString();

				// Дополнительные заголовки и число попыток.
				JSONObject headers = apiCall.optJSONObject(FIELD_HEADERS);
				int maxRetries = Math.max(apiCall.optInt(FIELD_RETRIES, 1), 1);
	
				boolean printAll = Log.isLoggable(TAG, Log.VERBOSE);
	
				// Each attempt checks connectivity again, which updates mConnectedFlag and logs
				// changes.
				for (int nTry = 0; nTry < maxRetries; nTry++) {
					checkConnection();

					// A missing session uses up the attempt after a 16 s sleep. Example: one retry
					// and no session means the caller gets the 999 result after about 16 s.
					if (! isLoggedIn() && ! isAuth) {
						LOGGER.warning("No session key: " + method);
						Util.sleep(RETRY_AUTH_TIMEOUT);
						continue;
					}

					try {
						if (! isAuth) {
							// The sid is written on every attempt, so a session that arrives
							// during a wait is used by the next try.
							queryParams.put(PARAM_SID, mSessionId);
						}

						// The URL takes the form base + method + "?" + encoded params, for example
						// .../add_event?sid=...
						String urlString = mUrl + method + "?" + urlQueryString(queryParams);
						if (printAll) {
							System.out.println("Api Url: " + urlString);
						}
						HttpURLConnection conn = HTTPLoader.makeConnection(urlString, "POST");

						conn.setDoInput(true);
						conn.setDoOutput(true);
		
						// Передаем дополнительные заголовки запроса.
						if (headers != null) {
				        	Iterator<String> names = headers.keys();
				        	while (names.hasNext()) {
				        		String name = names.next();
				        		String value = headers.opt(name).toString();
								if (value != null) {
									conn.setRequestProperty(name, value);
								}
								if (printAll) {
									System.out.println("Api TX header: " + name + ": " + value);
								}
				        	}				
					    }
	
						if (printAll) {
							// Тело запроса авторизации содержит пароль
							System.out.println("Api TX body: " + (isAuth ? "***" : httpBody));
						}
						conn.setRequestProperty("Content-Type", "application/json");
				
						// A write failure disconnects the connection and rethrows, so the
						// IOException handler below decides whether to retry.
						OutputStreamWriter ow = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
						try {
							ow.write(httpBody);
							ow.close();
						} catch (IOException e) {
							conn.disconnect();
							throw e;
						}
	
						// Отослали запрос, получем его результаты.
						conn.connect();
			    	    int status = conn.getResponseCode();
			    	    String statusText = conn.getResponseMessage();
			    	    
			    		JSONObject headersObject = new JSONObject();
			    		Map<String, List<String>> headersMap = conn.getHeaderFields();
	
				        // The status line has a null key and is stored as X-Response-Code. A
				        // header with one value is stored as a string, several values as an array,
				        // and an empty list is skipped.
				        for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
				        	String key = entry.getKey();
				        	if (key == null) {
				        		key = "X-Response-Code";
				        	}

				        	List<String> values = entry.getValue();
				        	if (printAll) {
								System.out.println("Api RX header: " + key + ": " + values);
				        	}
				        	
				        	int size = values.size();
		    		    	if (size == 1) {
		    		    		headersObject.put(key, values.get(0));
		    		    	} else if (size > 1) {
			    		    	headersObject.put(key, new JSONArray(values));
			    		    }	    		    
						}
	
				    	String resultBody = HTTPLoader.readAll(conn);
						if (printAll) {
							System.out.println("Api RX body: " + resultBody);
						}
	
			    		// Any HTTP status, 403 or 500 included, counts as a finished exchange: the
			    		// service is marked active and the loop stops. Only exceptions lead to a
			    		// retry.
			    		result.put(FIELD_STATUS, status);
			    		result.put(FIELD_STATUS_TEXT, statusText);
			    		result.put(FIELD_HEADERS, headersObject);
			    		result.put(FIELD_DATA, resultBody);
						setActive(true);
						break;

					} catch (IOException e) {
						setActive(false);
						result.put(FIELD_STATUS_TEXT, e.toString());
						// Timeouts, socket errors and unknown hosts are retried after min(5000,
						// nTry*1000) ms: 0 ms after the first failure, then 1 s, 2 s, and 5 s at
						// most.
						if (e instanceof InterruptedIOException ||
							e instanceof SocketException ||
							e instanceof UnknownHostException) {
							LOGGER.severe("Retry " + method + " " + e);
							Util.sleep(Math.min(RETRY_ERROR_TIMEOUT, nTry * 1000));
							continue;
						} else if (e instanceof SSLHandshakeException) {
							TLSLevelSocketFactory factory = TLSLevelSocketFactory.getInstance();
							factory.switchTLSLevel();
							System.err.println(TAG + ": Try to switch TLS level");
							Util.sleep(100);
							continue;
						}
						System.err.println(TAG + " exc: " + e);
						break;
	
					} catch (Exception e) {
						// Non-IO exceptions stop at once, with their text in statusText and status
						// still 999.
						result.put(FIELD_STATUS_TEXT, e.toString());
						System.err.println(TAG + " exc: " + e);
						break;
					}
				}

				// After the last failed attempt, the result holds status 999 and the last error's
				// text.
				return result;
	
			} catch (JSONException e) {
				LOGGER.severe("json exc: " + e);
			}
			return null;
		}
		
		/**
		 * Выполнение запроса к APIду завершено.
		 * @param result реквизиты ответа
		 */
		@Override
		protected abstract void onPostExecute(JSONObject result);
	}

	/**
	 * Запрос ассинхронного перехвата событий для терминала.
	 */
	public abstract class ApiLongPollTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				JSONObject result = makeResult(999, "Unknown error");
				// The time value sits inside literal quotes and is not URL-encoded; the session id
				// is a path segment, not a query parameter.
				String urlString = mUrl + URL_SUFFIX_LP + mSessionId + "?time=\"" + mLastLPTime + "\"";
				boolean printAll = Log.isLoggable(TAG, Log.VERBOSE);

				// Only refreshes the connection flags; the request goes ahead even when offline.
				checkConnection();

				// Without a session, the poll returns the 999 result at once, with data "{}".
				if (! isLoggedIn()) {
					LOGGER.warning("No session key: LP");
					return result;
				}

				try {						
					if (printAll) {
						System.out.println("Api LP Url: " + urlString);
					}
					HttpURLConnection conn = HTTPLoader.makeConnection(urlString, LONG_POLL_TIMEOUT);
	
					// Отослали запрос, получем его результаты.
					conn.connect();
		    	    int status = conn.getResponseCode();
		    	    String statusText = conn.getResponseMessage();
		    	    
		    		JSONObject headersObject = new JSONObject();
		    		Map<String, List<String>> headersMap = conn.getHeaderFields();

			        for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
			        	String key = entry.getKey();
			        	if (key == null) {
			        		key = "X-Response-Code";
			        	}

			        	List<String> values = entry.getValue();
			        	if (printAll) {
				        	System.out.println("Api LP RX header: " + key + ": " + values);
			        	}
			        	
			        	int size = values.size();
	    		    	if (size == 1) {
	    		    		headersObject.put(key, values.get(0));
	    		    	} else if (size > 1) {
		    		    	headersObject.put(key, new JSONArray(values));
			            }	    		    
					}

			    	String resultBody = HTTPLoader.readAll(conn);
					if (printAll) {
						System.out.println("Api LP RX body: " + resultBody);
					}

		    		result.put(FIELD_STATUS, status);
		    		result.put(FIELD_STATUS_TEXT, statusText);
		    		result.put(FIELD_HEADERS, headersObject);
		    		result.put(FIELD_DATA, resultBody);
		    		setActive(true);

				} catch (SocketTimeoutException e) {
					if (printAll) {
						System.out.println("Api LP timeout");
					}
					result.put(FIELD_STATUS_TEXT, e.toString());

				} catch (IOException e) {
					// Other IO errors count as a failed exchange and can make setActive turn
					// inactive.
					setActive(false);
					result.put(FIELD_STATUS_TEXT, e.toString());
					if (e instanceof InterruptedIOException || e instanceof SocketException || e instanceof UnknownHostException) {
						LOGGER.severe("LP IO exc: " + e);
					}

				} catch (Exception e) {
					result.put(FIELD_STATUS_TEXT, e.toString());
					e.printStackTrace();			
				}

				return result;

			} catch (JSONException e) {
				LOGGER.severe("json exc: " + e);
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected abstract void onPostExecute(JSONObject result);
	}

	/**
	 * Служебный метод для создания ответа на запрос. 
	 * @param status http код
	 * @param statusText http статус
	 * @return реквизиты ответа для передачи ядру или вебу
	 */
	private static final JSONObject makeResult(int status, String statusText) {
		JSONObject result = new JSONObject();
		
		try {
			result.put(FIELD_STATUS, status);
			result.put(FIELD_STATUS_TEXT, statusText);
			result.put(FIELD_DATA, "{}");
			result.put(FIELD_HEADERS, new JSONArray());
		} catch (JSONException e) {
			LOGGER.severe("makeResult exc: " + e);
		}

		return result;
	}

	/**
	 * Новые сообщени добавленые сюда из системного лога.
	 */
	private JSONObject mNewLogsObject = new JSONObject();
	/**
	 * Сообщения для отправки к серверу.
	 */
	private JSONObject mSendLogsObject = new JSONObject();
	/**
	 * True while a log send is in flight; it is read and written under the service's monitor.
	 */
	private boolean mSendLogsLock = false;

	/**
	 * Обновляет таблицу с логами для отправки к серверу.
	 */
	private void updateSendLogsObj() {
		// Merges new messages into the pending batch by adding counts. Example: pending count 2
		// plus new count 3 gives 5. The stored module, level and time stay those of the older
		// entry.
		Iterator<String> iterLog = mNewLogsObject.keys();
		while (iterLog.hasNext()) {
			String newLogText = iterLog.next();
			try {
				JSONObject newLogObject = mNewLogsObject.getJSONObject(newLogText);

				if (mSendLogsObject.has(newLogText)) {
					JSONObject logObject = mSendLogsObject.getJSONObject(newLogText);
					int count = logObject.optInt(FIELD_COUNT, 1);
					count += newLogObject.optInt(FIELD_COUNT, 1);
					logObject.put(FIELD_COUNT, count);
				} else {
					mSendLogsObject.put(newLogText, newLogObject);
				}
			} catch (JSONException e) {
				System.out.println("Send log error (step 2): " + e);
			}
		}
	}

	/**
	 * Отправляет накопленные сообщения журнала на сервер.
	 */
	private final Runnable mLogRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing is sent without a session; messages keep piling up in mNewLogsObject
			// meanwhile.
			if (! isLoggedIn()) {
				return;
			}
			
			synchronized (ApiService.this) {
				if (mSendLogsLock) {
					return;
				}
				// Merging and swapping the new-log map under the same monitor as log() means no
				// message is lost between the two steps.
				updateSendLogsObj();
				mNewLogsObject = new JSONObject();
	
				// An empty batch sends nothing and leaves the lock unset.
				if (mSendLogsObject.length() == 0) {
					return;
				}
	
				mSendLogsLock = true;
			}

			ApiCallback callback = new ApiCallback() {
				@Override
				public void onGotResult(JSONObject result) {
					synchronized (ApiService.this) {
						try {
							JSONObject reply = new JSONObject(result.getString(FIELD_DATA));
							int replyResult = reply.optInt(FIELD_RESULT, -9999);
							// Only result 0 drops the batch; on any other reply it stays, to be
							// merged with newer messages and sent on a later run.
							if (replyResult == 0) {
								mSendLogsObject = new JSONObject();
							} else {
								System.out.println("Log reply error " + reply);
							}
						} catch (JSONException e) {
							System.out.println("Send log error (step 4): " + e);
						}
						// The lock is released on every reply, error results included, so the next
						// run can try again.
						mSendLogsLock = false;
					}
				}
			};

            try {
                JSONObject apiCall = new JSONObject();
                // The whole pending batch goes under "data", keyed by message text.
                apiCall.put(FIELD_DATA, mSendLogsObject);
                call(METHOD_LOG, apiCall, callback, null);

            } catch (JSONException e) {
                System.out.println("Send log error (step 3): " + e);
            }
		}
	};
	
	/**
	 * Периодическая отправка журнала на сервер.
	 */
	private final Periodic mLogPeriodic = new Periodic(new Handler(), LOG_INTERVAL, mLogRunnable);

	/**
	 * Created once by startLogcatSender; a non-null value blocks a second subprocess.
	 */
	private Subprocess mLogServerProcess = null;

	/**
	 * Авторизация на API сервере при отсутствии сессии.
	 */
	private final Runnable mAuthRunnable = new Runnable() {
		@Override
		public void run() {
			// Does nothing while a session exists; after a 403 or any session loss, the next run
			// logs in again.
			if (isLoggedIn()) {
				return;
			}

			ApiLoginCallback callback = new ApiLoginCallback() {
				@Override
				public void onLoggedIn(boolean successFlag, String sessionId) {
					if (successFlag) {
						// A successful login tells any open login screen, through this broadcast,
						// to close.
						sContext.sendBroadcast(new Intent(ApiLoginActivity.ACTION_HIDE_LOGIN_DIALOG));
					}
				}
			};
			login(callback, true);
		}
	};

	/**
	 * Периодическая авторизация на API сервере.
	 */
	private final Periodic mAuthPeriodic = new Periodic(new Handler(), AUTH_INTERVAL, mAuthRunnable);

	/**
	 * mActiveEventsSet holds event ids taken but not yet answered; mEventsLock stays set while a
	 * listing or long poll is in flight; mLastEventTime marks the last take reply or stale-lock
	 * reset.
	 */
	private ApiEventCallback mEventCallback = null;
	private AtomicBoolean mEventsLock = new AtomicBoolean(false);
	private Set<Integer> mActiveEventsSet = Collections.synchronizedSet(new HashSet<Integer>());
	private volatile boolean mEventsPausedFlag = false;
	private volatile long mLastEventTime = System.currentTimeMillis();

	/**
	 * Проверка наличия новых событий от сервера с последующей отсылкой их обработчику.
	 */
	private final Runnable mEventsRunnable = new Runnable() {
		@Override
		public void run() {
			// Events are fetched only with a session, a registered callback and no pause.
			if (! isLoggedIn() || mEventCallback == null || mEventsPausedFlag) {
				return;
			}

            long now = System.currentTimeMillis();
            // After 10 minutes with no take reply, pending ids and the lock are treated as lost
            // and cleared, so polling can resume. Otherwise, any unanswered take blocks new
            // fetches.
            if (now > mLastEventTime + ACTIVE_THRESHOLD_TIME) {
            	mActiveEventsSet.clear();
            	mEventsLock.set(false);
            	mLastEventTime = now;
            } else if (! mActiveEventsSet.isEmpty()) {
				return;
			}

            // compareAndSet lets only one listing or long poll be in flight at a time.
            if (! mEventsLock.compareAndSet(false, true)) {
				return;
			}

			if (mDoLongPollFlag) {
				ApiCallback callback = new ApiCallback() {
					@Override
					public void onGotResult(JSONObject httpResult) {
						if (mEventCallback != null) {
							try {
								// The long poll body is a series of comma-terminated events.
								// Example: {"time":"T","data":{"event_id":7}}, becomes a
								// one-element array; id 7 is taken and T becomes the next poll
								// time.
								String resultText = httpResult.getString(FIELD_DATA);
								if (resultText.endsWith(",")) {
									resultText = resultText.substring(0, resultText.length() - 1);
								}
								resultText = "[" + resultText + "]";
								JSONArray array = new JSONArray(resultText);

								// The flag is cleared before the loop and set again only if an
								// event with data was found. A timeout's "{}" gives [{}] with no
								// data, so the next tick lists ids instead. A body that fails to
								// parse before this line leaves the flag as it was.
								mDoLongPollFlag = false;
								for (int i = 0; i < array.length(); i++) {
									try {
										JSONObject event = array.getJSONObject(i);
										JSONObject data = event.optJSONObject(FIELD_DATA);
										if (data != null) {
											int handler_event_id = data.getInt(FIELD_EVENT_ID);
											mLastLPTime = event.getString(FIELD_TIME);

											takeEvent(handler_event_id);
											mDoLongPollFlag = true;
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The lock is released only on this callback path; the next tick may
							// then start another fetch.
							mEventsLock.set(false);
						}
					}
				};
				longPoll(callback);
			} else {
				ApiCallback callback = new ApiCallback() {
					@Override
					public void onGotResult(JSONObject result) {
						try {
							// A listing with result 0 carries a JSON array, as text in data, of
							// records holding the event ids.
							JSONObject reply = new JSONObject(result.getString(FIELD_DATA));
							int replyResult = reply.optInt(FIELD_RESULT, -9999);
							if (replyResult == 0 && mEventCallback != null) {
								JSONArray eventsRawArray = new JSONArray(reply.getString(FIELD_DATA));
								JSONArray eventIDs = eventsToArray(eventsRawArray);

								for (int i = 0; i < eventIDs.length(); i++) {
									takeEvent(eventIDs.optInt(i));
								}
							}
						} catch (JSONException ignored) {
						}
						// Whatever the reply, the lock is released and long polling is enabled
						// again, so the two modes take turns after a quiet poll.
						mEventsLock.set(false);
						mDoLongPollFlag = true;
					}
				};
				try {
					JSONObject apiCall = new JSONObject();
					// Asks the server for at most 5 event ids per listing.
					apiCall.put(FIELD_LIMIT, 5);
					call(METHOD_GET_EVENT_IDS, apiCall, callback, null);

				} catch (JSONException ignored) {
				}
			}
		}
	};
	
	/**
	 * Периодический опрос событий от сервера.
	 */
	private Periodic mEventsPeriodic = new Periodic(new Handler(), EVENTS_INTERVAL, mEventsRunnable);

	/**
	 * Устанавливает обработчик событий от сервера.
	 * @param callback обработчик событий
	 */
	public void setEventCallback(ApiEventCallback callback) {
		// Setting a callback also lifts any pause, so fetching resumes on the next tick.
		mEventCallback = callback;
		mEventsPausedFlag = false;
	}
	
	/**
	 * Устанавливает интервал пуллинга событий от APIда.
	 * @param interval интервал пуллинга событий от APIда
	 */
	public void setEventsInterval(int interval) {
		// Zero or negative values fall back to the 3 s default.
		mEventsPeriodic.setInterval((interval > 0) ? interval : EVENTS_INTERVAL);
	}
	public void setEventsPaused(boolean paused) {
		// A pause only makes the runnable return early; requests already in flight still finish
		// and deliver events.
		mEventsPausedFlag = paused;
	}

	private void takeEvent(int event) {
		System.err.println("Take api event: " + event);
		// The id is added before the request, so mEventsRunnable fetches nothing new until this
		// take is answered.
		mActiveEventsSet.add(event);

		ApiCallback takeCallback = new ApiCallback() {
			@Override
			public void onGotResult(JSONObject result) {
				System.err.println("Got api event reply: " + event);
				// The id is removed and the time stamped on every reply, failed ones included,
				// which keeps the stale-lock reset from firing while the server still answers.
				mActiveEventsSet.remove(event);
				mLastEventTime = System.currentTimeMillis();

				try {
					JSONObject reply = new JSONObject(result.getString(FIELD_DATA));
					int replyResult = reply.optInt(FIELD_RESULT, -9999);
					if (replyResult == 0 && mEventCallback != null) {
						// Only the first element of the reply's data array is handed to the
						// callback.
						JSONObject e = reply.getJSONArray(FIELD_DATA).getJSONObject(0);
						mEventCallback.onGotEvent(e);
					}
				} catch (Exception e) {
					LOGGER.severe("TAKE_EVENT_BY_ID parse exc:" + e);
				}
			}
		};

		try {
			JSONObject apiCall = new JSONObject();
			apiCall.put(FIELD_HANDLER_EVENT_ID, event);
			// Takes get 3 attempts but stay on the event executor, because the method check comes
			// before the retry count in call().
			call(METHOD_TAKE_EVENT_BY_ID, apiCall, takeCallback, null, 3);
		} catch (JSONException e) {
			LOGGER.severe("TAKE_EVENT_BY_ID exc: " + e);
		}
	}

	/**
	 * Извлекает идентификаторы событий из ответа сервера.
	 * @param raw массив записей с полем get_handler_event_dep_ids
	 * @return массив положительных идентификаторов событий
	 * @throws JSONException при неправильном формате списка от сервера
	 */
	private JSONArray eventsToArray(JSONArray raw) throws JSONException {
		// Keeps only positive ids. Example:
		// [{"get_handler_event_dep_ids":12},{"get_handler_event_dep_ids":0},{}] gives [12]. A
		// non-object element throws.
		JSONArray out = new JSONArray();

		for (int i = 0; i < raw.length(); i++) {
			JSONObject e = raw.getJSONObject(i);
			int handler_event_id = e.optInt(FIELD_GET_DEP_IDS, 0);
			if (handler_event_id > 0) {
				out.put(handler_event_id);
			}
		}

		return out;
	}

	private void startLogcatSender() {
		if (mLogServerProcess != null) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(Logcat.LOGCAT_CALL).append(" -c; ");
		builder.append("exec ").append(Logcat.LOGCAT_CALL).append(" -v raw -s ").append(Logcat.getMetaTag()).append(":I");
		Subprocess.SubprocessCallback callback = new Subprocess.SubprocessCallback() {

			@Override
			public void onGotData(String data) {
				// Each chunk of subprocess output is handed to log(), which may hold several
				// lines.
				log(data);
			}
		};

		mLogServerProcess = new Subprocess("logcat", builder.toString(), false, 1000, callback);
	}

	private void log(String msgs) {
		String[] rawMsgs = msgs.split("\n");
		for (String raw : rawMsgs) {
			// Runs of control characters and spaces collapse to one space, so the same message
			// always gives the same key.
			String msg = raw.replaceAll("[\\x00-\\x20]+", " ").trim();
			String module = "Module";
			String level = "INFO";
			try {
				// A prefix like "Net:WARNING " sets module Net and level WARNING; without one,
				// module is "Module" and level is "INFO". The prefix stays in the key.
				Matcher matcher = LOG_PATTERN.matcher(msg);
				if (matcher.find()) {
					module = matcher.group(1);
					level = matcher.group(2);
				}
			} catch (IllegalStateException ignored) {
			}

			try {
				// Shares the service monitor with mLogRunnable, which swaps this map, so a line is
				// never added to a map that has just been replaced.
				synchronized (this) {
					// A repeated text only raises the count; the first entry's module, level and
					// time are kept.
					if (mNewLogsObject.has(msg)) {
						JSONObject oldMessageObject = mNewLogsObject.getJSONObject(msg);
						int count = oldMessageObject.optInt(FIELD_COUNT, 1);
						count += 1;
						oldMessageObject.put(FIELD_COUNT, count);
					} else {
						JSONObject messageObject = new JSONObject();
						messageObject.put(FIELD_COUNT, 1);
						messageObject.put(FIELD_MODULE, module);
						messageObject.put(FIELD_LEVEL, level);
						messageObject.put(FIELD_TIME, System.currentTimeMillis());
						mNewLogsObject.put(msg, messageObject);
					}
				}
			} catch (JSONException e) {
				System.out.println("Send log error (step 1): " + e);
			}
		}
	}
}
