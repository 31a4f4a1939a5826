package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Holds the root Guice injector of the application. Every service is a singleton of this injector,
 * bound to the application's context.
 */
public class DI {

	private static Injector rootInjector = null;
	private static Context rootContext = null;

	public static Injector getRootInjector() {
		// Returns null until createInjector first runs.
		return rootInjector;
	}

	/**
	 * Builds the root injector on the first call for an application and hands the same injector
	 * back on every later call, so its singletons are created only once.
	 */
	public static synchronized Injector createInjector(Context context) {
		final Context applicationContext = context.getApplicationContext();
		// Another application context builds a fresh injector whose singletons are new instances,
		// and the old ones are no longer handed out.
		if (rootInjector == null || rootContext != applicationContext) {
			rootContext = applicationContext;
			rootInjector = Guice.createInjector(new AbstractModule() {
				@Override
				protected void configure() {
					// Every injected Context is the application's, never an activity.
					bind(Context.class).toInstance(applicationContext);
				}
			});
		}
		return rootInjector;
	}
}
