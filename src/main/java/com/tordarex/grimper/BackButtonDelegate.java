/*
 * Single callback asking an implementer whether it handled a back button press.
 */
package com.tordarex.grimper;

public interface BackButtonDelegate {
	
	public boolean onBackButtonPressedEventHandled();

}
