/*
 * Holds the GWT-generated localized message, constant and help text instances shared by the client
 * views.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.GWT;

class Resources {

    public static final PelvoraMessages MSG = GWT.create(PelvoraMessages.class);
    public static final PelvoraConstants CONST = GWT.create(PelvoraConstants.class);
    public static final HelpConstants HELP = GWT.create(HelpConstants.class);

}
