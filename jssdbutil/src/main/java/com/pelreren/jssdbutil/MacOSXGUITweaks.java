package com.pelreren.jssdbutil;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.awt.Toolkit;

/**
 * This class adds special optimizations and features for Mac OSX 
 *
 */
public class MacOSXGUITweaks {

	/**
	 * Needed so the Mac menu handlers can call back into the GUI.
	 */
	private GUIViewController controller;	//used to call back into the GUI when necessary
	
	/**
	 * Constructor
	 * @param controller to refer back to
	 */
	public MacOSXGUITweaks(GUIViewController controller) {
		
		this.controller = controller;
		
		try {

			final Application app = Application.getApplication();
			
			//set the dock icon
			app.setDockIconImage(Toolkit.getDefaultToolkit().getImage(
					getClass().getResource("images/jss.png")));
			
			//only do the following if the handler API is available
		    try {
		    	// Probes for the handler API; when it is missing, only the dock icon is set and no
		    	// menu handlers are installed.
		    	Class.forName("com.apple.eawt.AboutHandler");
		    	
			    //enable about and preferences menu
		    	app.setEnabledAboutMenu(true);
		    	app.setEnabledPreferencesMenu(true);
		    	
		    	class JAMFAboutHandler implements AboutHandler {

					public void handleAbout(AppEvent.AboutEvent e) {
						MacOSXGUITweaks.this.controller.displayAbout();
					}
		    	}
		    	
		    	app.setAboutHandler(new JAMFAboutHandler());
		    	

			    class JAMFPreferencesHandler implements PreferencesHandler {

					public void handlePreferences(AppEvent.PreferencesEvent pe) {
						MacOSXGUITweaks.this.controller.summonPrefPane();
					}
		    	}
		    	
		    	app.setPreferencesHandler(new JAMFPreferencesHandler());
		    	
			    class JAMFQuitHandler implements QuitHandler {

					public void handleQuitRequestWith(
							AppEvent.QuitEvent qe,
							QuitResponse qr) {
						
						// The quit is carried out only when the GUI agrees; otherwise it is
						// cancelled so the app keeps running.
						if (MacOSXGUITweaks.this.controller.shouldQuit())
							qr.performQuit();
						else 
							qr.cancelQuit();
					}
		    	}
		    	
		    	app.setQuitHandler(new JAMFQuitHandler());
		    	
		    } catch (ClassNotFoundException cnfe) {
		    	//couldn't find class
		    }
			
		} catch (Exception e) {
			//ignore failures
		}
		
	}
	
}
