/*
 * Sets up the whole app and serves other modules. At start it configures the Crisp chat widget,
 * starts one AuthSession, registers screen lifecycle tracking, creates the notification channel
 * and takes a Wi-Fi lock and a partial wake lock. The lifecycle callbacks count started and
 * stopped screens in static counters. They release both locks once every started screen has
 * stopped and take them again when a screen starts. Through its bridge interfaces it gives other
 * modules the session, a coin check, gift and alert dialogs, the stored token and user id, and
 * fixed platform, version and base URL values.
 */
package com.quaribex.video.livechat.lite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import auth.AuthSession;

import bridge.AppBridge;
import bridge.DialogBridge;
import bridge.UserBridge;

import config.AppConstants;

import gifts.GiftProvider;

import session.SessionProvider;

import app.ui.DialogHelper;

import com.quaribex.gifts.models.Gift;
import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;

import kotlin.Unit;

import im.crisp.client.Crisp;

import kotlin.jvm.functions.Function1;

public class QuariBexApplication extends Application implements AppBridge,
		UserBridge, SessionProvider, GiftProvider, DialogBridge {
	/**
	 * Set in onCreate; it is null before that runs.
	 */
	public static QuariBexApplication instance = null;

	/** The fewest coins a video call may start with (hasEnoughCoins). */
	public static final int VIDEO_CALL_MIN_COINS = 40;

	private AuthSession chatClient;
	public static Context appContext;
	private WifiManager.WifiLock wifiLock;

	private String cachedToken;

	private long cachedTime;
	public static String activeScreen;

	/**
	 * Both counters only grow, and their difference is the number of screens started but not yet
	 * stopped.
	 */
	private static int startedCount = 0;
	private static int stoppedCount = 0;

	private final String logTag = "QuariBexApplication";
	private PowerManager.WakeLock wakeLock;

	public QuariBexApplication() {

	}

	/**
	 * Both locks are acquired without a timeout, so each stays held until releaseLocks, when no
	 * screen of the app is shown any more; a screen that starts again acquires them anew.
	 */
	private void acquireLocks() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
			wifiLock.acquire();

		}

		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if(powerManager!=null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quaribex:MyWakeLock");
			wakeLock.acquire();
		}
	}

	private void releaseLocks() {
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}


	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			String description = getString(R.string.channel_description);
			// Uses channel id "2" with high importance. It is created only on API 26 and above,
			// where notification channels exist.
			NotificationChannel channel = new NotificationChannel("2", name, NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(description);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}



	private void configureCrisp() {
		Crisp.configure(appContext,getString(R.string.crisp_website_id));
	}

	public static boolean isInForeground() {
		// For example, A starts (1,0), then B starts (2,0), then A stops (2,1): the app still
		// counts as in the foreground.
		return startedCount > stoppedCount;
	}

	private void registerLifecycleCallbacks(){

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
				// The locks are taken again only after releaseLocks has let the wake lock go. If
				// no PowerManager was available, wakeLock stays null and nothing is taken again.
				if (wakeLock != null && !wakeLock.isHeld())
					acquireLocks();
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Any screen that resumes clears all of this app's notifications.
				NotificationManagerCompat.from(appContext).cancelAll();
			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {
				stoppedCount++;
				// Releases the locks only when this stop leaves no started screen.
				if (!isInForeground())
					releaseLocks();

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activeScreen = null;
			}
		});
	}

	@Override
	@SuppressLint("LongLogTag")
	public void onCreate() {
		super.onCreate();
		startedCount = 0;
		stoppedCount = 0;
		instance = this;
		appContext = getApplicationContext();
		configureCrisp();
		startChatClient();
		registerLifecycleCallbacks();
		createNotificationChannel();
		// The locks are taken here before any screen starts, so the first onActivityStarted finds
		// them held and skips acquireLocks.
		acquireLocks();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	@Override
	public AuthSession getSession() {
		return chatClient;
	}

	@Override
	public boolean hasEnoughCoins() {
		String coins = CHPreferenceManager.getInstance().getString("coin");
		// An empty stored value counts as 0. For example, "35" gives false and "40" gives true.
		int coin = Integer.parseInt(coins.isEmpty()?"0":coins);
		return coin >= VIDEO_CALL_MIN_COINS;
	}

	@Override
	public void showGiftRequest(Context context,Gift gift,String name, Function1<? super Boolean,Unit> cb) {
		// Fills the request text with the sender's name and the cost text with the gift's coin
		// price, then passes cb to the dialog to receive the user's choice.
		DialogHelper.INSTANCE.showConfirmDialog(context, String.format(getString(R.string.requesting_gift),name),
				String.format(getString(R.string.gift_cost),gift.getCoins()),gift.getImg(), getString(R.string.send_gift),
				getString(R.string.not_now),false,cb);
	}

	@Override
	public void setCachedToken(String token, Long rate) {
		this.cachedToken = token;
		// A null rate is stored as 0.
		this.cachedTime = rate == null ? 0 : rate;
	}

	@Override
	public String getAuthToken() {
		return CHPreferenceManager.getInstance().getToken();
	}

	@Override
	public String getPlatform() {
		return "8";
	}

	@Override
	public String getBaseUrl() {
		return AppConstants.BASE_URL;
	}

	@Override
	public String getAppVersion() {
		return "5";
	}

	@Override
	public String getUserId() {
		return CHPreferenceManager.getInstance().getUserId();
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void showAlert(Context context) {
		DialogHelper.INSTANCE.showAlertDialog(context, null, null, false);
	}


	public void startChatClient() {

		// Creates, starts and connects the session only once; later calls leave the existing
		// session as it is.
		if(chatClient==null) {
			chatClient = new AuthSession(getApplicationContext());
			chatClient.start();
			chatClient.connect();
		}
	}


}
