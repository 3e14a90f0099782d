/*
 * Builds a tracking request URL from a tracker id, device identifiers and an optional sid, saves
 * it in shared preferences under a package-specific key, and sends it on a background thread when
 * a network reports connected. trackInstall pulls the sid out of an install intent's referrer and
 * passes it to callTracker. Without an intent, it calls callTracker only while no sid is stored. A
 * dispatched request overwrites the stored sid with a fixed value, which stops later intent-less
 * calls from sending again. The ImageView base adds no drawing here; it supplies the context used
 * for key and identifier lookups.
 */
package com.a4g.track.adsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.OpenUDID.A4GOpenUDID_manager;

public class A4GTracking extends ImageView
{
	private final static String URL_SERVER="http://track.example/www/delivery/ti.php?";
	/**
	 * Connects and opens the response stream, then closes both without reading any body. Failures
	 * are only printed, and the result is always null.
	 */
	private class GetURL extends AsyncTask<String,String,String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			try
			{
				URL myURL = new URL(urls[0]);
				HttpURLConnection myURLConnection=(HttpURLConnection)myURL.openConnection();
				myURLConnection.connect();
				InputStream is = myURL.openStream();
	

			    is.close();
				myURLConnection.disconnect();
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public A4GTracking(Context context)
	{
		super(context);
	}

	public A4GTracking(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}

	public void callTracker(String trackerID,String SID,Context context)
	{
		String fingerPrint=getOpenUDID(context);
		// The fingerprint and openudid parameters come from the same getOpenUDID call, so they
		// carry the same value.
		String URL=URL_SERVER+"trackerid="+trackerID+"&fingerprint="+fingerPrint; 
		URL+="&androidid="+getAndroidID();
		URL+="&openudid="+getOpenUDID(context);
		// An empty string means the Wi-Fi state permission was not granted, so the mac parameter
		// is left out.
		if(!getAndroidMAC().equals(""))
			URL+="&mac="+getAndroidMAC();
		if(SID!=null)
			URL+="&sid="+encodeParam(SID);
		// The URL is saved before the connectivity check, and the request sends the value read
		// back from preferences.
		storeURLInPref(URL,context);
		Boolean isInternetPresent=isConnectingToInternet(context);
		if(isInternetPresent)
		{
			String urlFromPref=getURLFromPref(context);
			GetURL async=new GetURL();
			async.execute(urlFromPref);
			// Replacing the sid keeps it non-null, so a later trackInstall call without an intent
			// skips callTracker. If offline, this step is skipped and that later call tries again.
			setSID("default Value",context);
		}
	}
	
	
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(value,"UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			// Java guarantees UTF-8 support, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public String getAndroidID()
	{
		return Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	public String getAndroidMAC()
	{
		Boolean permission=checkPermission("android.permission.ACCESS_WIFI_STATE");		
		String MAC="";
		if(permission)
		{
			WifiManager wm=(WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
			 MAC=wm.getConnectionInfo().getMacAddress();
		}
		return MAC;
	}
	
	private boolean checkPermission(String permission)
	{
		int res = getContext().checkCallingOrSelfPermission(permission);
		if(res==PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	public String getURLFromPref(Context context)
	{
		SharedPreferences A4GPrefs=context.getSharedPreferences("A4GPrefs",Context.MODE_PRIVATE);
		// Preferences come from the passed context, but the key uses the view's own package name.
		String urlKey="url_" + getContext().getPackageName();	
		return A4GPrefs.getString(urlKey,null);
	}

	public void storeURLInPref(String URL,Context context)
	{
		SharedPreferences A4GPrefs=context.getSharedPreferences("A4GPrefs",Context.MODE_PRIVATE);
		Editor prefsEditor=A4GPrefs.edit();
		String urlKey="url_" + getContext().getPackageName();
		prefsEditor.putString(urlKey, URL);
		prefsEditor.commit();
	}

	public String getOpenUDID(Context context)
	{
		A4GOpenUDID_manager.sync(context);
		A4GOpenUDID_manager.isInitialized();
		return A4GOpenUDID_manager.getOpenUDID();
	}

	public String getSID(Context context)
	{
		SharedPreferences A4GPrefs=context.getSharedPreferences("A4GPrefs",Context.MODE_PRIVATE);

		String sidKey="SID_" + getContext().getPackageName();
		return A4GPrefs.getString(sidKey,null);
	}
	/* store the sid in the A4G preferences*/
	public void setSID(String SID,Context context)
	{
		SharedPreferences A4GPrefs=context.getSharedPreferences("A4GPrefs",Context.MODE_PRIVATE);
		Editor prefsEditor=A4GPrefs.edit();
		String sidKey="SID_" + getContext().getPackageName();				
		prefsEditor.putString(sidKey, SID);
		prefsEditor.commit();
	}

	public boolean isConnectingToInternet(Context context){
		// Returns true as soon as any network is in the CONNECTED state, and false if the service
		// or its list is null.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{ 
						return true;
					}
		}
		return false;
	}

	public void trackInstall(String trackerID,Context context,Intent intent)
	{
		String referrer="";
		String SID="";
		if(intent!=null)
		{
			Bundle extras=intent.getExtras();
			if(extras!=null)
			{
				try
				{
					referrer=extras.getString("referrer","");

					// The referrer is decoded before the search, so an encoded "sid%3D" is still
					// found.
					referrer=URLDecoder.decode(referrer, "UTF-8");
					if(!referrer.equals(""))
					{
						int sidStart=referrer.indexOf("sid=");
						// For "utm=x&sid=abc&y=1", sidStart points at "sid=" and sidEnd at the
						// next "&", which gives "abc". Without a later "&", the rest of the string
						// is taken.
						int sidEnd=referrer.indexOf("&",sidStart);
						if(sidStart==-1)
						{
							SID=null;
						}
						else if(sidEnd!=-1)
						{
							SID=referrer.substring(sidStart+4,sidEnd);
						}
						else
						{
							SID=referrer.substring(sidStart+4);
						}
						if(SID!=null)
						{
							setSID(SID,context);
							callTracker(trackerID,SID,context);
						}
					}
				}
				catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
		}
		else
		{
			// With no intent, tracking runs once with a null sid, and only while no sid has been
			// stored.
			SID=getSID(context);
			if(SID==null)
			{
				callTracker(trackerID,SID,context);
			}
		}
	}

}
