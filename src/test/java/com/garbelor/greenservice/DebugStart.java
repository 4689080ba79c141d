/*
 * Builds each DebugActivity test's starting state: a reset stub server, a fresh host logged in
 * through the home screen, and DebugActivity in front. Callers share the returned host.
 */
package com.garbelor.greenservice;

import android.content.Intent;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The way to DebugActivity for the tests: from the start to the home screen after login with
 * 13800000001 (the catalogue synced), then DebugActivity started with the intent the code would
 * use (nothing in the tree opens it).
 */
class DebugStart {
	static Host open() throws Exception {
		StubServer.reset();
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		home.startActivity(new Intent(home, DebugActivity.class));
		host.waitFor(DebugActivity.class);
		return host;
	}
}
