package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

/*
 * LanguageService
 */
@Singleton 
public class LanguageService 
{
	@Inject
	UserDataService userDataService;
	
	/**
	 * Uses the stored preference first, then the device locale, and cuts the result to its first
	 * two characters.
	 */
	public String getPreferredLanguage()
	{
		// Get language from user data
		String language = userDataService.get("preferred_language");
		
		// Check if the language is still not defined
		if (language == null)
		{
			// Get device language instead
			language = Locale.getDefault ().getLanguage (); 
		}
			
		// Keep only the two-letter language code
		if ((language != null) && (language.length () > 2))	// Check language is not null
		{
			language = language.substring(0, 2);
		}
		        
		return language;
	}
}
