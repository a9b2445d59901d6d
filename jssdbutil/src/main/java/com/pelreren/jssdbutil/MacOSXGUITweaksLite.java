package com.pelreren.jssdbutil;

import com.apple.eawt.Application;

import java.awt.Toolkit;

/**
 * Sets the dock icon and disables the About menu on Mac OSX
 *
 */
public class MacOSXGUITweaksLite {

	/**
	 * Constructor
	 */
	public MacOSXGUITweaksLite() {
				
		// Any failure, such as running without the Apple extensions, is ignored and leaves the
		// defaults in place.
		try {			
			final Application app = Application.getApplication();
			
			//set the dock icon
			app.setDockIconImage(Toolkit.getDefaultToolkit().getImage(
					getClass().getResource("images/jss.png")));
			
			//disable about
			app.setEnabledAboutMenu(false);
		    
		} catch (Exception e) {
			//ignore failures
		}
		
	}
	
}
