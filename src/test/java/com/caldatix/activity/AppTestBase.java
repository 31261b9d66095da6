/*
 * Base for the app's Robolectric tests. Before each test, a fresh temporary folder is served on
 * port 8765. Tests fill it with pages and update files, or inspect it for uploads. The server is
 * stopped after each test, so the port is free for the next one.
 */
package com.caldatix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webapp.WebAppServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	File folder;
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("webapp").toFile();
		server = WebAppServer.start(8765, folder);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static ActivityController<MainActivity> launch() {
		// setup runs create, start, postCreate and resume, leaving the activity in the foreground.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static WebAppInterface bridge(MainActivity activity) {
		// MainActivity registers its bridge under "Android", the name the page uses.
		return (WebAppInterface) activity.getWebView().interfaces.get("Android");
	}

	/**
	 * Polls up to 200 times, about 5 s with 25 ms sleeps. It runs pending main-looper tasks
	 * between checks, so work posted from background threads can complete. It returns whether the
	 * condition ever held.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean done = false;
		for (int i = 0; i < 200 && !(done = condition.getAsBoolean()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done;
	}
}
