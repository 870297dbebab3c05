/*
 * Shows one event record as a read-only dialog: set() fills an HTML panel with labelled fields
 * built by createMessage and centres the dialog, and the Close button or the Escape key hides it.
 * A subclass can change the kind label through getEventKind, or the whole text through
 * createMessage, because updateText only passes createMessage's result to the panel.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;

public class EventsEditor extends DialogBox implements ClickHandler,StyleConst {
	private Button closeButton;
	/**
	 * Receives the whole record as HTML markup, so values taken from the record are escaped before
	 * insertion while the labels and line breaks stay as markup.
	 */
	protected HTML text;
        
	public EventsEditor(String title) {
		setText(title);

		VerticalPanel main = new VerticalPanel();

		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		text = new HTML();
        text.setStyleName("plainText");
		text.setHorizontalAlignment(HTML.ALIGN_LEFT);
		text.setSize("350px", "200px");
		main.add(text);
        
                
        main.add(createButtonPanel());
		add(main);
	}

	protected HorizontalPanel createButtonPanel() {
		HorizontalPanel hPanel = new HorizontalPanel();

		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		hPanel.setSpacing(5);

		closeButton = new Button(Resources.MSG.close());
		closeButton.addClickHandler(this);
                closeButton.setStyleName("navSmallButton");

        hPanel.add(closeButton);

		return hPanel;
	}

	/**
	 * Casts the record to obj4_unidata, so any other obj4 type throws ClassCastException. Each
	 * field becomes a bold label, two non-breaking spaces and the value, ended by a line break; an
	 * id of 0 shows nothing, while id 42 shows 42.
	 */
	protected String createMessage(obj4 obj) {
		obj4_unidata u = (obj4_unidata) obj;
		StringBuilder mess = new StringBuilder();
        mess.append("<b>").append(Resources.MSG.events_kind()).append("</b>").append(":&nbsp;&nbsp;");
        mess.append(getEventKind()).append("<br>");
        
        mess.append("<b>").append(Resources.MSG.events_when()).append("</b>").append(":&nbsp;&nbsp;");
		mess.append(esc(u.getAttribute_name())).append("<br>");

        mess.append("<b>").append(Resources.MSG.events_key()).append("</b>").append(":&nbsp;&nbsp;");
        mess.append(esc(u.getMod_key())).append("<br>");
        
		mess.append("<b>").append(Resources.MSG.events_owner()).append("</b>").append(":&nbsp;&nbsp;");
		mess.append(esc(u.getMod_name())).append("<br>");
        
		mess.append("<b>").append(Resources.MSG.events_element()).append("</b>").append(":&nbsp;&nbsp;");
		mess.append(u.getId() == 0 ? "" : u.getId() + "").append("<br>");
        
		mess.append("<b>").append(Resources.MSG.events_message()).append("</b>").append(":&nbsp;&nbsp;");
		mess.append(esc(u.getAttribute_value())).append("<br>");

        return mess.toString();
	}

	/**
	 * String.valueOf turns a null into the text null, so a missing field prints that word rather
	 * than staying blank.
	 */
	private static String esc(Object o) {
		return SafeHtmlUtils.htmlEscape(String.valueOf(o));
	}

	protected void updateText(obj4 obj) {
		text.setHTML(createMessage(obj));
	}

	public void onClick(ClickEvent event) {
		if (event.getSource() == closeButton) {
			hide();
		}
	}

    protected String getEventKind() {
        return Resources.MSG.events_notification();
    }
	/**
	 * The text is set before center() so the dialog is measured and placed with its new content;
	 * center also shows the dialog if it is hidden.
	 */
	public void set(obj4 obj) {
		updateText(obj);
		center();
	}
    
    /**
     * Any previewed native event whose key code equals Escape hides the dialog, and the event
     * still goes on to the superclass preview handling.
     */
    protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        if(event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE)
        {
            hide();
        }
        super.onPreviewNativeEvent(event);
    }
}
