/*
 * Holds the single generated PelvoraMessages instance, created at class initialization.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.core.client.GWT;

class Resources
{
    public static final PelvoraMessages MSG = GWT.create(PelvoraMessages.class);
}
