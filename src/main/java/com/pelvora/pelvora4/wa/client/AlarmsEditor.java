/*
 * Popup for one alarm record: it builds an HTML summary of the record and adds a clear button to
 * the buttons EventsEditor provides. createMessage stores the record and resets the clear flag.
 * Pressing clear sends the record's id to the server; on success the flag is set and the popup
 * hidden, so the owner can read isClear in its close handler. Other clicks go to the superclass.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;

public class AlarmsEditor
extends EventsEditor {

	private Button clearButton;
	private obj4_unidata data;
	protected boolean clear;

	public AlarmsEditor(String title) {
		super(title);
	}

	protected String createMessage(obj4 obj) {
		StringBuilder mess;

		// Reset for every new record so a clear done on an earlier record is not reported when
		// this one closes.
		clear = false;
		
		data = (obj4_unidata) obj;
		mess = new StringBuilder();
		mess
			.append("<b>"+Resources.MSG.events_kind()+"</b>:&nbsp;&nbsp;")
			.append(getEventKind())
			.append("<br>");
		mess
			.append("<b>"+Resources.MSG.events_when()+"</b>:&nbsp;&nbsp;");
		// Record fields are HTML-escaped before they join the markup; only the message labels and
		// fixed tags go in raw.
		mess.append(SafeHtmlUtils.htmlEscape(data.getAttribute_name())).append("<br>");
		mess
			.append("<b>"+Resources.MSG.events_key()+"</b>:&nbsp;&nbsp;");
		mess.append(SafeHtmlUtils.htmlEscape(data.getMod_key())).append("<br>");
		mess
			.append("<b>"+Resources.MSG.events_message()+"</b>:&nbsp;&nbsp;");
		mess.append(SafeHtmlUtils.htmlEscape(data.getAttribute_value())).append("<br>");
		
		return mess.toString();
	}
	
	protected HorizontalPanel createButtonPanel() {
		HorizontalPanel hPanel = super.createButtonPanel();
		clearButton = new Button(Resources.MSG.alarms_clear());
		clearButton.addClickHandler(this);
		clearButton.setStyleName("navSmallButton");
		hPanel.add(clearButton);
		return hPanel;
	}

	public void onClick(ClickEvent event) {
		if (event.getSource() == clearButton) {
			// mod_name carries the alarm id as text and must parse as a long. data is set in
			// createMessage, so a record has to have been shown first.
			Webadmin.getInstance().n4Svc.clearAlarm(Long.parseLong(data.getMod_name()),
					new AsyncCallback<Void>() {
						public void onSuccess(Void result) {
							clear = true;
							AlarmsEditor.this.hide();
						}
						public void onFailure(Throwable caught) {
							// On failure the popup stays open and clear stays false.
							new WebadminExceptionHandler(caught);
						}
					});
		} else {
			super.onClick(event);
		}
	}

	/**
	 * Supplies the kind line of the summary; for alarms it is always the alarm error text.
	 */
	protected String getEventKind() {
		return Resources.MSG.alarms_error();
	}

	public boolean isClear() {
		return clear;
	}
}
