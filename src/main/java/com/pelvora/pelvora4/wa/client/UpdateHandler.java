/*
 * Callback that receives an updated object of any type through onUpdate.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.shared.EventHandler;

public interface UpdateHandler extends EventHandler{

  void onUpdate(Object object);
  
}
