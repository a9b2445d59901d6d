/*
 * Option-pane UI that wraps message lines at maxLen characters, 80 by default, instead of the base
 * UI's limit.
 */
package com.pelreren.jssdbutil;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class WrappingOptionPane extends BasicOptionPaneUI {
	
	protected int maxLen = 80;
	
	public static ComponentUI createUI(JComponent c) {
        return new WrappingOptionPane();
    }

	@Override
	protected int getMaxCharactersPerLineCount() {
		return maxLen;
	}

}
