/*
 * Hosts a WebView that loads the bundled index.html page and gives it a JavaScript bridge named
 * androidAPI. Through the bridge the page reads device details, changes volume, closes the app and
 * drives a native ExoPlayer for HLS streams. Events travel back to the page as evaluateJavascript
 * calls to page functions such as canPlay, videoPrepareError and backKeyAssign; these come from
 * player state changes, player errors and the back and last-channel keys. The player field is
 * shared by the bridge methods, which use it on the UI thread, and by onDestroy, which releases
 * it. The page is expected to call videoOpen, then videoLoad, then videoPlay or videoPause.
 */
package com.stream.ioplaygo.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.stream.ioplaygo.AppState;
import com.stream.ioplaygo.BuildConfig;
import com.stream.ioplaygo.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static handle to the running activity, which onDestroy and the close dialog use to finish it
	 * from nested code.
	 */
	public static Activity fa;
	/**
	 * Stays null until the page first opens a video, is replaced on every videoOpen, and is
	 * released by videoClose, videoOpen and onDestroy.
	 */
	ExoPlayer player = null;
	MediaItem mediaItem = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		fa = this;
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.start_layout);
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		// Once the flag is set, the check is skipped; the flag is static, so it survives activity
		// recreation but resets when the process exits.
		if(!AppState.getFirstCharge()) {
			// This listener runs asynchronously, after the web layout below is already showing,
			// and only an available update sets the flag and starts the immediate flow. Without an
			// update, the check repeats on every onCreate.
			appUpdateInfoTask.addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
					try {
						AppState.setFirstCharge(true);
						appUpdateManager.startUpdateFlowForResult(
								appUpdateInfo,
								this,
								AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
								0);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			});
		}
		// In the same call, this replaces the start layout set above, before any update result can
		// arrive.
		setContentView(R.layout.app_layout);
		final WebView webView = findViewById(R.id.webIoPLAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new WebChromeClientCustomPoster());
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The page reaches these methods as androidAPI.name(); registering the bridge before
		// loadUrl makes it present when the page's scripts first run.
		webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "androidAPI");
		webView.loadUrl("file:///android_asset/index.html");
		webView.getSettings().setMinimumFontSize(1);
		webView.getSettings().setMinimumLogicalFontSize(1);
		onHandlers();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final WebView webView = findViewById(R.id.webIoPLAY);
		// Returning true consumes the key, so the system back action never runs and the page's
		// backKeyAssign decides what back does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webView.evaluateJavascript("javascript:backKeyAssign();", null);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) {
			webView.evaluateJavascript("javascript:changeChannelKeyAssign();", null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing as soon as the activity stops keeps the app from staying in the background;
		// onDestroy follows and ends the process.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
		}
		// Exiting the process also resets static state such as AppState.firstCharge and fa, so the
		// next launch starts from defaults.
		fa.finish();
		System.exit(0);
	}

	private void onHandlers(){
	}

	/**
	 * Replaces the WebView's default poster for video elements with a small 10x10 ARGB bitmap.
	 */
	private static class WebChromeClientCustomPoster extends WebChromeClient {
		@Override
		public Bitmap getDefaultVideoPoster() {
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * WebView calls these methods on its own background thread rather than the UI thread, so each
	 * method that touches views or the player posts its work through runOnUiThread.
	 */
	public class WebViewJavaScriptInterface {
		@JavascriptInterface
		public String getAndroidVersion() {
			return Build.VERSION.RELEASE;
		}
		@JavascriptInterface
		public String getLocalIP() {
			try {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress address : Collections.list(ni.getInetAddresses())) {
						if (!address.isLoopbackAddress()) {
							String ip = address.getHostAddress();
							boolean isIPv4 = ip.indexOf(':') < 0;
							if (isIPv4)
								return ip;
						}
					}
				}
			} catch (Exception ignored) { } // eat exceptions
			return "";
		}
		@JavascriptInterface
		public String getTime() {
			Date date = new Date();
			// Hours are 24-hour and minutes two digits, in the device's default time zone, so 2:05
			// pm gives 14:05.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
			return simpleDateFormat.format(date);
		}
		@JavascriptInterface
		public void volumeUp() {
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// FLAG_SHOW_UI makes the system volume panel appear with each step.
			audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
		@JavascriptInterface
		public void volumeDown() {
			AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		@JavascriptInterface
		public String getMemory() {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Dividing by 1048576 (2^20) turns bytes into whole mebibytes, truncated: 3221225472
			// bytes becomes 3072, giving a result like 1536Mb/3072Mb.
			long availableMegs = mi.availMem / 1048576L;
			long totalMemory = mi.totalMem / 1048576L;
			return availableMegs+"Mb/"+totalMemory+"Mb";
		}
		@JavascriptInterface
		public String getApp() {
			UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
			// Only television UI mode gives androidTv; any other mode type, such as car or watch,
			// gives androidPhone.
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				return "androidTv";
			}
			else {
				return "androidPhone";
			}
		}
		@JavascriptInterface
		public void consoleLog(String message){
			System.out.println("JAVASCRIPT: " + message);
		}
		@JavascriptInterface
		public void consoleError(String message){
			System.out.println("JAVASCRIPT (ERROR): " + message);
		}
		@JavascriptInterface
		public void consoleWarn(String message){
			System.out.println("JAVASCRIPT (WARNING): " + message);
		}
		@JavascriptInterface
		public void closeApp() {
			// The dialog is built on the UI thread because this method runs on the bridge thread;
			// No dismisses it without action.
			runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("¿Seguro que desea cerrar IoPLAY GO?")
				.setMessage("")
				.setNegativeButton("No", null)
				.setPositiveButton("Si", (d, w) -> {
					// Same shutdown as onDestroy: finish the activity, then end the process.
					fa.finish();
					System.exit(0);
				}).show());
		}
		@JavascriptInterface
		public void videoPause() {
			runOnUiThread(() -> player.pause());
		}
		@JavascriptInterface
		public void videoStop() {
			runOnUiThread(() -> player.stop());
		}
		@JavascriptInterface
		public void videoParams() {
		}
		@JavascriptInterface
		public void videoClose() {
			// The reference is kept after release, so video works again only after a later
			// videoOpen, which builds a new player.
			runOnUiThread(() -> {
				player.stop();
				player.seekTo(0);
				player.setPlayWhenReady(false);
				player.release();
				final PlayerView exoPlayerView = findViewById(R.id.video_layout);
				exoPlayerView.setVisibility(View.GONE);
			});
		}
		@JavascriptInterface
		public void videoPlay() {
			runOnUiThread(() -> {
				player.play();
			});
		}
		@JavascriptInterface
		public void videoOpen(String url) {
			runOnUiThread(() -> {
				final PlayerView exoPlayerView = findViewById(R.id.video_layout);
				exoPlayerView.setVisibility(View.VISIBLE);
				// An earlier player is released first, so its resources are freed before a new
				// instance is attached to the same view.
				if(player != null) {
					player.release();
				}
				player = new ExoPlayer.Builder(MainActivity.this).build();
				player.setPlayWhenReady(true);
				exoPlayerView.setPlayer(player);
				player.seekTo(0);
				player.setPlayWhenReady(true);
				// Maps player events to page calls: STATE_READY calls canPlay, while STATE_ENDED
				// or any playback error calls videoPrepareError.
				player.addListener(new Player.Listener() {
					@Override
					public void onPlayerError( PlaybackException error) {
						final WebView webView = findViewById(R.id.webIoPLAY);
						runOnUiThread(() -> {
							webView.evaluateJavascript("javascript:videoPrepareError();", null);
						});
					}
					@Override
					public void onPlaybackStateChanged(int playbackState) {
						final WebView webView = findViewById(R.id.webIoPLAY);
						if (playbackState == ExoPlayer.STATE_READY) {
							runOnUiThread(() -> {
								webView.evaluateJavascript("javascript:canPlay();", null);
							});
						}
						if (playbackState == ExoPlayer.STATE_ENDED) {
							runOnUiThread(() -> {
								webView.evaluateJavascript("javascript:videoPrepareError();", null);
							});
						}
					}
				});
				// The MIME type is set to HLS, so the URL is handled as an m3u8 playlist whatever
				// its extension.
				mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_M3U8).build();
				// The item is only set here; nothing loads until the page calls videoLoad to
				// prepare the player, and because play-when-ready is true, playback then starts as
				// soon as the player is ready.
				player.replaceMediaItem(0, mediaItem);
			});
		}
		@JavascriptInterface
		public void videoLoad() {
			runOnUiThread(() -> {
				player.prepare();
			});
		}
		@JavascriptInterface
		public String getAppVersion() {
			return BuildConfig.VERSION_NAME;
		}
	}
}
