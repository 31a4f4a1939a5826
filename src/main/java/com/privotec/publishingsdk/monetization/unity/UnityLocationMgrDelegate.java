/*
 * Forwards location-manager events to a Unity game object by calling Unity's static
 * UnitySendMessage through reflection, so this class loads and runs even when Unity's player class
 * is absent. Each constructor looks the method up and stores it in a static field shared by all
 * instances. Every callback then routes a method name and a string message through
 * unitySendMessage, which logs and drops the message when no method was found. Messages go to
 * "PsdkLocationsListner" unless a non-empty listener name is passed in.
 */
package com.privotec.publishingsdk.monetization.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityLocationMgrDelegate implements LocationMgrDelegate 
{
	private String _unityGameObjectListnerName = "PsdkLocationsListner"; //$NON-NLS-1$
	private static final String TAG = "UnityLocationMgrDelegate"; //$NON-NLS-1$
	/**
	 * Static, so one lookup serves every instance; a later failed lookup throws before assignment
	 * and leaves any earlier value in place.
	 */
	private static Method _unitySendMsgRefMethod = null; 
	
	public UnityLocationMgrDelegate()
	{
		initiateUnityPlayerClassByReflection();
	}
	
	public UnityLocationMgrDelegate(String unityGameObjectListnerName) 
	{
		super();
		// A null or empty name keeps the default listener name rather than targeting a nameless
		// object.
		if (unityGameObjectListnerName != null && !unityGameObjectListnerName.equals("")) //$NON-NLS-1$
			_unityGameObjectListnerName = unityGameObjectListnerName;
		initiateUnityPlayerClassByReflection();
	}
	
	@SuppressWarnings("rawtypes")
	private void initiateUnityPlayerClassByReflection()
	{
		try 
		{
			Log.d(TAG, "UnityLocationMgrDelegate::initiateUnityPlayerClassByReflection: getting com.unity3d.player.UnityPlayer"); //$NON-NLS-1$
			Class c = Class.forName("com.unity3d.player.UnityPlayer"); //$NON-NLS-1$
			
			if (c != null)
			{
				Log.d(TAG, "UnityLocationMgrDelegate::initiateUnityPlayerClassByReflection: " + c.getName()); //$NON-NLS-1$
				
				// The target is a static method taking the game object name, the method name on it
				// and a message string.
				_unitySendMsgRefMethod = c.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class}); //$NON-NLS-1$
				
				if (_unitySendMsgRefMethod == null)
				{
					Log.d(TAG, "UnityLocationMgrDelegate::initiateUnityPlayerClassByReflection: null UnitySendMessage method"); //$NON-NLS-1$
				}
			}
			
		} catch (ClassNotFoundException e) 
		{
			Log.d(TAG, "No UnityPlayerClass" + e.toString()); //$NON-NLS-1$
		} 
		catch (Exception e) 
		{
			Log.d(TAG, "No UnityPlayerClass" + e.toString()); //$NON-NLS-1$
		}
	}

	private void unitySendMessage(String gameObject, String method, String message)
	{
		if (_unitySendMsgRefMethod != null)
		{	
			try 
			{
				Log.d(TAG, "_unitySendMsgRefMethod("+ gameObject + "," + method + "," + message + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				// The receiver is null because the method is static; reflection errors are printed
				// and swallowed, so a failed send never reaches the caller.
				_unitySendMsgRefMethod.invoke(null, gameObject, method, message);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		else
			Log.d(TAG, "UnityLocationMgrDelegate::unitySendMessage null method");  //$NON-NLS-1$
	}
	@Override
	public void onLocationLoaded(String location) 
	{
		Log.d(TAG, "UnityLocationMgrDelegate::onLocationLoaded " + location); //$NON-NLS-1$

		unitySendMessage(_unityGameObjectListnerName, "OnLocationLoaded", location); //$NON-NLS-1$
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error) 
	{
		// Packs location and error into one JSON-style string because the message API carries a
		// single string; location "menu" yields {"location":"menu", "psdkError":"<error text>"},
		// and a null error throws here before anything is sent.
		String message = "{ \"location\":" + "\"" + location + "\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ ", " + "\"psdkError\":" + "\"" + error.toString() + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Log.d(TAG, "UnityLocationMgrDelegate::onLocationFailed " + location); //$NON-NLS-1$
		unitySendMessage(_unityGameObjectListnerName, "OnLocationFailed", message); //$NON-NLS-1$
	}

	@Override
	public void onShown(String location) 
	{
		Log.d(TAG, "UnityLocationMgrDelegate::onShown " + location); //$NON-NLS-1$
		unitySendMessage(_unityGameObjectListnerName, "OnShown", location); //$NON-NLS-1$
	}

	@Override
	public void onClosed(String location) 
	{
		Log.d(TAG, "UnityLocationMgrDelegate::onClosed " + location); //$NON-NLS-1$
		unitySendMessage(_unityGameObjectListnerName, "OnClosed", location); //$NON-NLS-1$
	}

	@Override
	public void onConfigurationLoaded() 
	{
		Log.d(TAG, "UnityLocationMgrDelegate::onConfigurationLoaded "); //$NON-NLS-1$
		// An empty string stands in for the message argument, since this event carries no data.
		unitySendMessage(_unityGameObjectListnerName, "OnConfigurationLoaded", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
