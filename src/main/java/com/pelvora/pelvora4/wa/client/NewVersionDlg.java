/*
 * Shows a dialog telling the user that a newer version is available, with the localised message in
 * the centre and two full-width buttons stacked below it. The dialog's onClick tells the two
 * buttons apart by comparing the event source with the references stored in okButton and
 * cancelButton. The first button asks the browser to open a fixed documentation page and then
 * hides the dialog. The second button only hides it.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

public class NewVersionDlg extends PelvoraDialog {

        private Button okButton;
	private Button cancelButton;

        public NewVersionDlg(String version, String available) {
		super();

		setText(Resources.MSG.new_version_notification());
		DockPanel main = new DockPanel();
		main.setSize("400px", "200px");
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(5);
		vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		vp.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);

        	// The version and available arguments go into newVersionMessage in that order, so they
        	// fill its version and newVersion parameters.
        	Label label = new Label(Resources.MSG.newVersionMessage(version, available));
		vp.add(label);

		main.add(vp, DockPanel.CENTER);

		VerticalPanel  buttonPanel = new VerticalPanel();
		buttonPanel.setSpacing(5);
		buttonPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		okButton = createButton(Resources.MSG.openVersionInfo());
		okButton.setWidth("100%");
		buttonPanel.add(okButton);

		cancelButton = createButton(Resources.MSG.laterView());
		cancelButton.setWidth("100%");
		buttonPanel.add(cancelButton);

		main.add(buttonPanel, DockPanel.SOUTH);		
		
		add(main);

	}

	/**
	 * Event handler for the buttons.
	 */
	@Override
	public void onClick(ClickEvent event) {
		// The check compares object references with the stored buttons, so a click from any other
		// source passes both branches and changes nothing.
		if (event.getSource() == okButton) {
			// open version information in a new window
			String url = "http://docs.product.example/pages/viewpage.action?pageId=294947";
			// The _blank target and the feature string ask for a separate resizable, scrollable
			// window with address and menu bars, and the dialog is hidden right after that
			// request.
			Window.open(url, "_blank", "resizable=1,scrollbars=1,location=yes,menubar=1");
			hide();
		} else if (event.getSource() == cancelButton) {
			// close dialog
			hide();
		}
	}
}
