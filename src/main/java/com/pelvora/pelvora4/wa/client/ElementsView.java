/*
 * Base view whose subclasses accept a changed obj4 element together with an UpdateHandler.
 */
package com.pelvora.pelvora4.wa.client;

import com.pelvora.pelvora4.types.obj4;

public abstract class ElementsView extends BaseView {
	
	public abstract void updateTable(obj4 changed, UpdateHandler handler);

}
