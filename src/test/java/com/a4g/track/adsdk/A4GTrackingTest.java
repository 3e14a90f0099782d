package com.a4g.track.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A4GTrackingTest
{
	private Application app;
	private A4GTracking tracking;

	@Before
	public void setUp()
	{
		app=RuntimeEnvironment.getApplication();
		tracking=new A4GTracking(app);
	}

	@Test
	public void openUDIDIsMadeOnceAndKept()
	{
		String id=tracking.getOpenUDID(app);
		assertFalse(id.isEmpty());
		assertEquals(id,tracking.getOpenUDID(app));
		assertEquals(id,new A4GTracking(app).getOpenUDID(app));
		app.getSharedPreferences("openudid_prefs",Context.MODE_PRIVATE).edit().clear().commit();
		assertNotEquals(id,tracking.getOpenUDID(app));
	}
}
