package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Batches writes through a background thread; reads see only values that the thread has already
 * committed.
 */
@Singleton
public class KeyValueStorage implements Runnable {
	// the shared preference object that holds the data
	SharedPreferences mPrefs;

	// the main activity
	Activity mMainActivity;

	//pending writes
	List<Pair<String, String>> mKeyValues;

	@Override
	public void run()
	{
		//every second, take data from mKeyValues and write it to the store
		while(true)
		{
			try
			{
				Thread.sleep(1000);
				// isEmpty is checked outside the lock, but only this thread removes entries, so
				// the next() call cannot fail.
				while(!mKeyValues.isEmpty())
				{
					Pair<String, String> keyValue;
					// atomic operation
					synchronized(mKeyValues)
					{
						keyValue = mKeyValues.iterator().next();
						mKeyValues.remove(0);
					}

					mPrefs.edit().putString(keyValue.first, keyValue.second).commit();

				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}

	// Set main activity
	public void setMainActivity(final Activity mainActivity)
	{
		// Keep main activity reference
		mMainActivity = mainActivity;

		// Get shared preferences reference
		mPrefs = mMainActivity.getSharedPreferences(mMainActivity.getPackageName(), Context.MODE_PRIVATE);

		// setMainActivity must run before any other method, and calling it again starts another
		// writer thread over a new queue.
		mKeyValues = new ArrayList<Pair<String, String>>();

		new Thread(this).start();
	}

	/*
	 * Public Methods
	 */

	public boolean writeKeyValue(String key, String value)
	{
		// atomic operation
		synchronized(mKeyValues)
		{
			mKeyValues.add(new Pair<String, String>(key, value));
		}

		// Always true, because the value is only queued.
		return true;
	}

	public boolean hasKey(String key)
	{
		return mPrefs.contains(key);
	}

	public String readKeyValue(String key)
	{
		return mPrefs.getString(key, null);
	}

	public boolean deleteKeyValue(String key)
	{
		return mPrefs.edit().remove(key).commit();
	}

	public String getApplicationName()
	{
		return mMainActivity.getString(mMainActivity.getApplicationInfo().labelRes);
	}
}
