/*
 * Callback contract: an implementer receives an obj4 value through setObject.
 */
package com.pelvora.pelvora4.wa.client;

import com.pelvora.pelvora4.types.obj4;

public interface ObjectListener {
	public void setObject(obj4 ident);
}
