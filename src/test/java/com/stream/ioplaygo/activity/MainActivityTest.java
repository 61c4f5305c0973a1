/*
 * Runs MainActivity under Robolectric and checks what its WebView page sees and can do: the loaded
 * asset page and WebView settings, keys forwarded as javascript: calls, device facts, volume and
 * console calls through the "androidAPI" bridge object, the close confirmation, and video playback
 * against a local HTTP server. Before each test, setUp builds a started activity and installs a
 * SecurityManager that records exits in exitStatus instead of ending the JVM; tearDown removes it.
 * Page callbacks are observed as the WebView shadow's last evaluated script, so tests idle the
 * main looper before checking them.
 */
package com.stream.ioplaygo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.stream.ioplaygo.AppState;
import com.stream.ioplaygo.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so tests can drive the lifecycle past start-up with pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	/**
	 * Looked up by the name the activity registers; it would be null if nothing were registered
	 * under "androidAPI", which the start test asserts against.
	 */
	private MainActivity.WebViewJavaScriptInterface api;
	/**
	 * Stays null until checkExit runs, so "no exit" can be told apart from an exit with status 0.
	 */
	private Integer exitStatus;

	@Before
	public void setUp() {
		// setup() takes the activity through its start-up lifecycle to resumed and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webIoPLAY);
		api = (MainActivity.WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("androidAPI");
		// System.exit would end the test JVM: the exit is trapped and recorded instead.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}
			@Override
			public void checkExit(int status) {
				exitStatus = status;
				// Throwing is what stops the exit, so callers that expect one catch
				// SecurityException.
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void tearDown() {
		// Restores the default so the trap does not carry into later tests.
		System.setSecurityManager(null);
	}

	@Test
	public void startShowsThePageOverAHiddenPlayerAndAsksForNoUpdate() {
		// Runs queued main-thread work so the page load is recorded before it is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
		assertNotNull(api);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		PlayerView playerView = activity.findViewById(R.id.video_layout);
		assertEquals(View.GONE, playerView.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(AppState.getFirstCharge());
	}

	@Test
	public void backAndLastChannelKeysGoToThePage() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:backKeyAssign();", shadowOf(webView).getLastEvaluatedJavascript());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_LAST_CHANNEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LAST_CHANNEL)));
		assertEquals("javascript:changeChannelKeyAssign();", shadowOf(webView).getLastEvaluatedJavascript());
		// An unhandled key returns false and evaluates nothing, so the last script is still the
		// previous one.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("javascript:changeChannelKeyAssign();", shadowOf(webView).getLastEvaluatedJavascript());
	}

	@Test
	public void deviceFacts() {
		assertEquals("3.78", api.getAppVersion());
		assertEquals(Build.VERSION.RELEASE, api.getAndroidVersion());
		UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertEquals("androidTv", api.getApp());
		shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
		assertEquals("androidPhone", api.getApp());
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 1536 MiB in bytes and 3 GiB (3072 MiB); the expected string shows both divided by
		// 1048576 with "Mb".
		memoryInfo.availMem = 1536L * 1048576L;
		memoryInfo.totalMem = 3L * 1073741824L;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		assertEquals("1536Mb/3072Mb", api.getMemory());
		// The minute is read before and after the call so the check still passes if it rolls over
		// in between.
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		String time = api.getTime();
		assertTrue(time.equals(before) || time.equals(new SimpleDateFormat("HH:mm").format(new Date())));
		String ip = api.getLocalIP();
		// Accepts an empty result, or a dotted IPv4 address outside the 127 loopback range.
		assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
	}

	@Implements(AudioManager.class)
	public static class VolumeShadow {
		/**
		 * Static, and so kept across tests, which is why the test clears it before use.
		 */
		static final List<String> calls = new ArrayList<>();
		@Implementation
		protected void adjustVolume(int direction, int flags) {
			calls.add(direction + "/" + flags);
		}
	}

	@Test
	@Config(shadows = VolumeShadow.class)
	public void volumeUpAndDownShowTheVolumeUi() {
		VolumeShadow.calls.clear();
		api.volumeUp();
		api.volumeDown();
		assertEquals(List.of(AudioManager.ADJUST_RAISE + "/" + AudioManager.FLAG_SHOW_UI,
				AudioManager.ADJUST_LOWER + "/" + AudioManager.FLAG_SHOW_UI), VolumeShadow.calls);
	}

	@Test
	public void consoleMessagesArePrintedBehindTheirPrefixes() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			api.consoleLog("a");
			api.consoleError("b");
			api.consoleWarn("c");
		} finally {
			// Restored in finally so a failing call cannot leave System.out redirected.
			System.setOut(out);
		}
		// %n matches the platform line separator that println writes after each message.
		assertEquals(String.format("JAVASCRIPT: a%nJAVASCRIPT (ERROR): b%nJAVASCRIPT (WARNING): c%n"), printed.toString());
	}

	@Test
	public void closeAppAsksFirstAndExitsOnlyOnSi() throws InterruptedException {
		callFromBridgeThread(api::closeApp);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("¿Seguro que desea cerrar IoPLAY GO?", shadowOf(dialog).getTitle().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Choosing No must neither finish the activity nor exit.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertNull(exitStatus);

		callFromBridgeThread(api::closeApp);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Si", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Si finishes the activity and exits with 0; the trap turns the exit into a
		// SecurityException, which is swallowed so the checks below still run.
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException expected) {
		}
		assertTrue(activity.isFinishing());
		assertEquals(Integer.valueOf(0), exitStatus);
	}

	// The page's calls arrive on a WebView thread, not the main thread.
	private void callFromBridgeThread(Runnable call) throws InterruptedException {
		// join makes sure the call has posted its work before idle runs it on the main looper.
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForPageCall(String call) throws InterruptedException {
		// Polls up to 600 rounds, each advancing the looper clock 50 ms and sleeping 10 ms of real
		// time so the player's background threads can progress: up to 30 s of looper time and at
		// least 6 s of wall time.
		for (int i = 0; i < 600 && !call.equals(shadowOf(webView).getLastEvaluatedJavascript()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertEquals(call, shadowOf(webView).getLastEvaluatedJavascript());
	}

	@Test
	public void videoPlaysAServedHlsStreamAndIsControlledByThePage() throws Exception {
		// One 4 s segment of ADTS AAC frames (44.1 kHz stereo, 1024 samples each).
		ByteArrayOutputStream segment = new ByteArrayOutputStream();
		byte[] payload = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
		// Frame length 13 is split across two header bytes: 13 >> 3 = 1 in one, and its low three
		// bits (5) shifted to the top of the next, ORed with 0x1f, giving 0xbf.
		int length = 7 + payload.length;
		// 172 frames of 1024 samples at 44100 Hz last about 3.99 s, matching the 4.0 EXTINF.
		for (int i = 0; i < 172; i++) {
			segment.write(new byte[] {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1f), (byte) 0xfc});
			segment.write(payload);
		}
		// One segment and #EXT-X-ENDLIST make the playlist complete, with no further segments to
		// fetch.
		byte[] playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nsegment.aac\n#EXT-X-ENDLIST\n".getBytes();
		// Port 0 takes a free port on the loopback address; a backlog of 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Any path not ending in .m3u8 gets the segment bytes.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u8") ? playlist : segment.toByteArray();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8";
			api.videoOpen(url);
			PlayerView playerView = activity.findViewById(R.id.video_layout);
			assertEquals(View.VISIBLE, playerView.getVisibility());
			Player player = playerView.getPlayer();
			assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
			assertEquals(MimeTypes.APPLICATION_M3U8, player.getCurrentMediaItem().localConfiguration.mimeType);
			api.videoLoad();
			// The activity calls canPlay() on the page once playback can start; the test waits for
			// it before checking isPlaying.
			waitForPageCall("javascript:canPlay();");
			assertTrue(player.isPlaying());
			api.videoPause();
			assertFalse(player.getPlayWhenReady());
			api.videoPlay();
			assertTrue(player.getPlayWhenReady());
			api.videoStop();
			// Stop leaves the player idle without releasing it, so videoClose still has a player
			// to hide.
			assertEquals(Player.STATE_IDLE, player.getPlaybackState());
			api.videoClose();
			assertEquals(View.GONE, playerView.getVisibility());
		} finally {
			// stop(0) closes the server at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void videoOnAClosedPortEndsInPrepareError() throws Exception {
		int port;
		// Binding and then closing the socket yields a port that nothing listens on, so the stream
		// request fails and the page gets videoPrepareError().
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		api.videoOpen("http://127.0.0.1:" + port + "/live.m3u8");
		api.videoLoad();
		waitForPageCall("javascript:videoPrepareError();");
	}

	@Test
	public void leavingTheScreenFinishesAndDestroyingReleasesAndExits() {
		// Only needs a player to exist; nothing listens on port 1 and playback is never started.
		api.videoOpen("http://127.0.0.1:1/live.m3u8");
		// Leaving the screen through pause and stop is enough to finish the activity.
		controller.pause().stop();
		assertTrue(activity.isFinishing());
		try {
			// Destroying releases the player and exits with 0, which the trap turns into a
			// swallowed SecurityException.
			controller.destroy();
		} catch (SecurityException expected) {
		}
		assertTrue(activity.player.isReleased());
		assertEquals(Integer.valueOf(0), exitStatus);
	}
}
