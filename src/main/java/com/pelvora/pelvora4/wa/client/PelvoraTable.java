package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.ui.FlexTable;

/**
 * The table the views fill row by row.
 */
public class PelvoraTable extends FlexTable {
}
