/*
 * Robolectric tests run A4GTracking against a local TrackingServer that records the URL of each
 * hit. setUp makes a fresh tracker and server for each test, and tearDown stops the server. Each
 * test checks the exact request URL, what ends up in preferences, and whether any further request
 * arrives within a short wait.
 */
package com.a4g.track.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A4GTrackingTest
{
	/**
	 * WAIT bounds the wait for an expected hit; the shorter NONE wait proves that no hit arrives.
	 */
	private final static long WAIT=5000;
	private final static long NONE=500;
	private Application app;
	private A4GTracking tracking;
	private TrackingServer server;

	@Before
	public void setUp() throws Exception
	{
		app=RuntimeEnvironment.getApplication();
		tracking=new A4GTracking(app);
		// The server points the JVM's HTTP proxy at itself, so it must exist before any
		// callTracker; stop clears the proxy again.
		server=new TrackingServer();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void openUDIDIsMadeOnceAndKept()
	{
		String id=tracking.getOpenUDID(app);
		assertFalse(id.isEmpty());
		assertEquals(id,tracking.getOpenUDID(app));
		assertEquals(id,new A4GTracking(app).getOpenUDID(app));
		// The id lives in the "openudid_prefs" preferences, so clearing them must yield a new id.
		app.getSharedPreferences("openudid_prefs",Context.MODE_PRIVATE).edit().clear().commit();
		assertNotEquals(id,tracking.getOpenUDID(app));
	}

	@Test
	public void callTrackerSendsOneHitAndStoresIt() throws Exception
	{
		Settings.Secure.putString(app.getContentResolver(),Settings.Secure.ANDROID_ID,"a1b2");
		tracking.callTracker("7","a b&c",app);
		String hit=server.nextRequest(WAIT);
		String id=tracking.getOpenUDID(app);
		// The same id fills fingerprint and openudid, and the sid "a b&c" is form-encoded to
		// a+b%26c.
		assertEquals("http://track.example/www/delivery/ti.php?trackerid=7&fingerprint="+id
				+"&androidid=a1b2&openudid="+id+"&sid=a+b%26c",hit);
		assertEquals(hit,tracking.getURLFromPref(app));
		assertEquals("default Value",tracking.getSID(app));

		shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE");
		tracking.callTracker("7",null,app);
		// Granting wifi access adds a mac parameter after openudid, and a null sid drops sid
		// entirely.
		assertTrue(server.nextRequest(WAIT).endsWith("&openudid="+id+"&mac=02:00:00:00:00:00"));
		assertNull(server.nextRequest(NONE));
	}

	@Test
	public void callTrackerOfflineOnlyStoresTheURL() throws Exception
	{
		// With no active network, the URL is still built and stored but never sent, and getSID
		// stays null.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		tracking.callTracker("7","s",app);
		assertTrue(tracking.getURLFromPref(app).endsWith("&sid=s"));
		assertNull(tracking.getSID(app));
		assertNull(server.nextRequest(NONE));
	}

	@Test
	public void trackInstallReportsTheReferrersSID() throws Exception
	{
		// Only the last referrer sends a hit; once decoded it reads
		// utm_source=ad&sid=abc&utm_term=z, and sid=abc is reported.
		tracking.trackInstall("7",app,new Intent().putExtra("referrer",""));
		assertNull(tracking.getSID(app));
		tracking.trackInstall("7",app,new Intent().putExtra("other","x"));
		assertNull(tracking.getSID(app));
		tracking.trackInstall("7",app,new Intent().putExtra("referrer","utm_source%3Dad"));
		assertNull(tracking.getSID(app));
		tracking.trackInstall("7",app,new Intent().putExtra("referrer","utm_source%3Dad%26sid%3Dabc%26utm_term%3Dz"));
		assertTrue(server.nextRequest(WAIT).endsWith("&sid=abc"));
		assertNull(server.nextRequest(NONE));
	}

	@Test
	public void trackInstallWithoutIntentReportsTheFirstLaunchOnly() throws Exception
	{
		// Without an intent, only the first call sends a hit, and that hit carries no sid.
		tracking.trackInstall("7",app,null);
		assertFalse(server.nextRequest(WAIT).contains("sid="));
		tracking.trackInstall("7",app,null);
		assertNull(server.nextRequest(NONE));
	}
}
