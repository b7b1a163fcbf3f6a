package com.telsatia.lib.widget;

/**
 * Dialogs implementing this set up their views in init.
 */
interface IYGDialog {
	/**
	 * Initialize the dialog.
	 */
	void init();
}
