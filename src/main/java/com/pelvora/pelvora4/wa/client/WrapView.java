/*
 * Wraps any given widget in a vertical panel so it can serve as a BaseView.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class WrapView extends BaseView {
	
	public WrapView(Widget widget) {
		VerticalPanel vp = new VerticalPanel();
		vp.add(widget);
		initWidget(vp);
	}
}
