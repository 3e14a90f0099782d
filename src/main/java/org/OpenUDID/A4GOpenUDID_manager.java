package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class A4GOpenUDID_manager
{
	private final static String PREFS_NAME="openudid_prefs";
	private final static String PREF_KEY="openudid";
	private static String OpenUDID=null;

	/* read the app's one id from its preferences, made and stored there on the first call */
	public static void sync(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		String id=prefs.getString(PREF_KEY,null);
		if(id==null)
		{
			id=Long.toHexString(new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY,id).commit();
		}
		OpenUDID=id;
	}

	public static boolean isInitialized()
	{
		return OpenUDID!=null;
	}

	public static String getOpenUDID()
	{
		return OpenUDID;
	}
}
