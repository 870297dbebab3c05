package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.ui.Grid;

/**
 * The fixed-size table of the list views.
 */
public class PelvoraGrid extends Grid {

	/**
	 * Rows and columns are fixed here; cells outside them must be added by resizing first.
	 */
	public PelvoraGrid(int rows, int columns) {
		super(rows, columns);
	}
}
