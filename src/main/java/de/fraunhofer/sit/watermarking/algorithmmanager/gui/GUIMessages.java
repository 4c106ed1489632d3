package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * @description   class to retrieve text from language files for GUI messages. The locale is automatically provided 
 * 				  from the client system. To perform a manual locale setting, user the class for example in the
 * 				  following way:
 * 				  ---
 * 				 		Locale.setDefault(Locale.GERMANY);
		 				GUIMessages.getString("GUIController.Select")
		 			---
 */
public class GUIMessages 
{
	private static final String BUNDLE_NAME = "de.fraunhofer.sit.watermarking.algorithmmanager.gui.gui_messages"; //$NON-NLS-1$

	/**
	 * Loaded once, when the class is first used, with the default locale at that moment. Setting
	 * the locale later has no effect.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private GUIMessages() 
	{
	}

	public static String getString(String key) 
	{
		try 
		{
			return RESOURCE_BUNDLE.getString(key);
		} 
		catch (MissingResourceException e) 
		{
			// A missing key shows up as "!key!" in the GUI instead of throwing an exception.
			return '!' + key + '!';
		}
	}
}
