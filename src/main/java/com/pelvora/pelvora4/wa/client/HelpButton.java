/*
 * Small image button that opens a help page in a new browser window. The constructor resolves the
 * given id through Resources.HELP, and the click handler passes the result to showHelp.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;

public class HelpButton extends PushButton implements StyleConst {
	private String pageId;
	
	/**
	 * @param pageId
	 */
	public HelpButton(String pageId) {
		super(new Image("/images/help.png"));
		setStyleName("navSmallButton");
		setTitle(Resources.MSG.help());

		// A lookup failure leaves pageId null, which showHelp reports with an alert.
		try {
			this.pageId = Resources.HELP.getString(pageId);
		} catch(Throwable t) {
			// no help page defined for this id
		}

		addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				showHelp(getPageId());
			}});
	}

	public String getPageId() {
		return pageId;
	}

	protected void showHelp(String pageId) {
		if(pageId == null) {
			Window.alert(Resources.MSG.helpNotFound());
			return;
		}

		String url;
		// Values starting with http are opened as given; anything else is appended as the pageId
		// query parameter of a fixed documentation address.
		if (pageId.startsWith("http")) {
			url = pageId;
		} else {
			url = "http://docs.vendor.example/pages/viewpage.action?decorator=printable&pageId="+pageId;
		}
		Window.open(url, "_blank", "resizable=1,scrollbars=1,location=yes,menubar=1");
	}
}
