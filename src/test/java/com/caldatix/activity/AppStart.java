/*
 * Smoke run that asserts nothing. It serves an empty temporary folder on port 8765, launches
 * MainActivity through setup and makes it visible. It then prints the address and user agent that
 * the web view ended up with, for reading by eye.
 */
package com.caldatix.activity;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

import webapp.WebAppServer;

// The start: Robolectric stands in for Android.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		HttpServer server = WebAppServer.start(8765, Files.createTempDirectory("webapp").toFile());
		XWalkView webView = Robolectric.buildActivity(MainActivity.class).setup().visible().get().getWebView();
		System.out.println("Loaded: " + webView.getUrl());
		System.out.println("User agent: " + webView.getUserAgentString());
		server.stop(0);
	}
}
