/*
 * Reports an error to the user purely as a side effect of construction. The String constructor
 * shows the message as is. The Throwable constructor takes the message, cause and trace from a
 * WebadminException, or only the message from any other throwable. act shows a plain alert when
 * there is no trace, or a dialog holding the trace otherwise. For the three session-related causes
 * it then sends the user back to login.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.wa.types.WebadminException;

public class WebadminExceptionHandler {
	String msg;
	/**
	 * This stays null unless a WebadminException was caught, so only that case can lead to a new
	 * login.
	 */
	WebadminException.Cause cause = null;

	public WebadminExceptionHandler(String message) {
		msg = message;
		// Passing an empty trace always takes the plain-alert path.
		act("");
	}

	public WebadminExceptionHandler(Throwable caught) {
		String trace = "";
		if (caught instanceof WebadminException) {
			cause = ((WebadminException) caught).getWebadminCause();
			msg = ((WebadminException) caught).getWebadminCause().getCauseMessage();
			trace = ((WebadminException) caught).trace;
		} else {
			msg = caught.getMessage();
		}
		
		act(trace);
	}
	
	private void act(String trace){
		if (trace.equals("")) {
			Window.alert(msg);
		} else { 
			new ExceptionDlg(msg, trace).center();
		}
		
		if (cause != null) {
			// Login starts after the message is shown: Window.alert blocks until dismissed,
			// whereas the trace dialog does not.
			if (cause == WebadminException.Cause.SESSION_EXPIRED || cause == WebadminException.Cause.SESSION_NOTFOUND || cause == WebadminException.Cause.SESSION_TAMPERED) {
				Webadmin.getInstance().login();
			}
		}
	}

	/**
	 * Shows the message above a 20-line scrollable text area holding the trace, with a close
	 * button below.
	 */
	class ExceptionDlg extends PelvoraDialog {
		private Button okButton;

		public ExceptionDlg(String msg, String trace) {
			setText(Resources.MSG.error_dialog());

			DockPanel main = new DockPanel();
			main.setSize("600px", "200px");
			main.setSpacing(3);
			main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

			VerticalPanel vp = new VerticalPanel();
			vp.setSpacing(5);
			vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
			vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
			Label label = new Label(msg);
			vp.add(label);
			main.add(vp, DockPanel.NORTH);

			TextArea descrText = new TextArea();
			descrText.addStyleName("plainText");
			descrText.setWidth("100%");
			descrText.setVisibleLines(20);
			descrText.setText(trace);
			ScrollPanel sp = new ScrollPanel(descrText);
			main.add(sp, DockPanel.CENTER);

			vp = new VerticalPanel();
			vp.setSpacing(5);
			vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
			this.okButton = createButton(Resources.MSG.close());
			okButton.setWidth("100%");
			vp.add(okButton);
			main.add(vp, DockPanel.SOUTH);

			add(main);
		}

		@Override
		public void onClick(ClickEvent event) {
			// Any click routed here simply closes the dialog.
			hide();
		}
	}
}
