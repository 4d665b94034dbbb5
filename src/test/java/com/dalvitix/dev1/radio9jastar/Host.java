/*
 * Static fixture shared by the tests. Each test calls setUp first and tearDown last, so the
 * service map, the request log, both stations' current playlists and the web server all start
 * afresh. Tests then start intents normally and call runStartedServices or idle to move things
 * along. The remaining helpers read back menu, list and broadcast state.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part under Robolectric: creates the app's services once, hands AudioService's
 * binder to bindService, and runs started intents the way Android would (IntentServices on their
 * worker's onHandleIntent). Also starts a web server on 127.0.0.1:8765, the port of the data's
 * placeholder hosts, which the test hosts file points here.
 */
final class Host {
	/**
	 * Holds one instance per class, so a service a test fetches is the same object that receives
	 * its started intents.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static HttpServer server;
	/**
	 * The paths the web server was asked for, in order of arrival; CacheTest counts them to prove
	 * a cached song is not fetched again.
	 */
	static final List<String> requests = new ArrayList<>();

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void setUp() {
		services.clear();
		requests.clear();
		// Both stations keep their current playlist in static state, which would otherwise carry
		// over from one test to the next.
		Radio22709_PlaylistManager.setCurrentPlaylist(null);
		Radio33301_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTasks run their background work on the calling thread, so they finish before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioService audio = service(AudioService.class);
		// Binding to AudioService must reach the same instance the tests hold, so it is created
		// here, before any screen starts.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class), audio.onBind(null));
	}

	static void tearDown() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		// Created on first use with onCreate already run; later calls return the same object until
		// runStartedServices drops a stopped IntentService.
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	// Runs every started intent, and those they start, until none is left; returns them.
	static List<Intent> runStartedServices() throws Exception {
		List<Intent> started = new ArrayList<>();
		// Idling first lets main-thread work already posted start its intents before the queue is
		// read.
		idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			started.add(intent);
			@SuppressWarnings("unchecked")
			Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
			service.onStartCommand(intent, 0, 1);
			if (service instanceof IntentService) {
				// An IntentService's onStartCommand only posts to its worker looper; idling that
				// looper is what runs onHandleIntent.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				// A service that stopped itself is destroyed and forgotten, so the next intent for
				// it gets a new instance, as on a device.
				if (shadowOf(service).isStoppedBySelf()) {
					service.onDestroy();
					services.remove(service.getClass());
				}
			}
			// Work posted back to the main thread may start more intents, which the loop then
			// picks up.
			idle();
		}
		return started;
	}

	// Tells the shadow player how to play an address (duration in ms), as a device would.
	static void media(String address, int duration) {
		// The shadow player prepares only addresses registered here, and the duration decides when
		// a track ends as the clock advances.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	// Builds the options menu as the platform does and returns it.
	static Menu optionsMenu(Activity activity) {
		// The activity's own onCreatePanelMenu fills a fresh MenuBuilder, so the items are the
		// ones a user would see.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static void select(Activity activity, Menu menu, int itemId) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// A list with no adapter gives no rows, and every row's item must be an AudioItem.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(((AudioItem) list.getAdapter().getItem(i)).getTitle());
		return rows;
	}

	static List<String> broadcasts(String prefix) {
		List<String> actions = new ArrayList<>();
		// Covers every broadcast sent since the test began, in order; only actions with the prefix
		// are kept, with the prefix cut off.
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if (intent.getAction() != null && intent.getAction().startsWith(prefix))
				actions.add(intent.getAction().substring(prefix.length()));
		return actions;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void serve(String path, HttpHandler handler) throws IOException {
		if (server == null) {
			// The server starts on the first serve call only and is stopped in tearDown, so the
			// port is free for the next test.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			server.start();
		}
		// Every handler is wrapped so the request path is logged before it answers.
		server.createContext(path, exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			handler.handle(exchange);
		});
	}

	static void serveText(String path, String contentType, String body) throws IOException {
		serve(path, exchange -> {
			byte[] data = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The exact length is sent up front so the client gets a complete body with a
			// Content-Length.
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
	}
}
