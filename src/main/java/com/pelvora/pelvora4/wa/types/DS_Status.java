/*
 * Read-only dialog listing one datasource's status as key, module name and value rows. The
 * constructor lays out the table and calls refresh, which shows a loading image and sends a
 * "status" request. The shared callback passes a successful reply to fillWithData and a failure to
 * WebadminExceptionHandler. The Refresh button repeats that cycle, and Close or Escape hides the
 * dialog.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.StyleConst;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

public class DS_Status extends DialogBox implements ClickHandler, StyleConst {
	private FlexTable grid;
	private Button refreshButton, okButton;
	private AsyncCallback<Vector<obj4_unidata>> callback;
	private int id;
	private Webadmin wa;
	private Image loadingImage;

	public DS_Status(Webadmin my_wa, int my_id) {
		id = my_id;
		wa = my_wa;
		setText(Resources.MSG.datasource() + id);

		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		hPanel.setSpacing(5);

		refreshButton = new Button(Resources.MSG.refresh());
		refreshButton.addClickHandler(this);
		refreshButton.setStyleName("navSmallButton");
		hPanel.add(refreshButton);

		okButton = new Button(Resources.MSG.close());
		okButton.addClickHandler(this);
		okButton.setStyleName("navSmallButton");
		hPanel.add(okButton);

		main.add(hPanel, DockPanel.SOUTH);

		grid = new FlexTable();
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setWidth("100%");
		ScrollPanel scroller = new ScrollPanel(grid);
		scroller.setSize("400px", "500px");
		loadingImage = new Image("/images/loading.gif");

		main.add(scroller, DockPanel.CENTER);

		add(main);

		callback = new AsyncCallback<Vector<obj4_unidata>>() {

			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Vector<obj4_unidata> result) {
				fillWithData(result);
			}
		};

		// The request goes out before centering, so the dialog first appears with only the loading
		// image.
		refresh();

		center();
	}

	public void onClick(ClickEvent event) {
		Button b = (Button) event.getSource();
		if (b == okButton) {
			hide();
		} else if (b == refreshButton) {
			refresh();
		}

	}

	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		// Escape hides the dialog, and the event still goes through the default DialogBox handling
		// afterwards.
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE)
			hide();
		super.onPreviewNativeEvent(event);
	}

	private void refresh() {
		// Every row is removed, so a shorter reply never leaves rows from an earlier one. Cell 0,0
		// holds the centered loading image until the reply arrives.
		grid.removeAllRows();
		grid.setWidget(0, 0, loadingImage);
		grid.setBorderWidth(0);
		grid.getFlexCellFormatter().setHorizontalAlignment(0, 0,
				HasHorizontalAlignment.ALIGN_CENTER);
		grid.getFlexCellFormatter().setVerticalAlignment(0, 0,
				HasVerticalAlignment.ALIGN_MIDDLE);

		wa.n4Svc.dsCommand("status", id, null, callback);
	}

	private void fillWithData(Vector<obj4_unidata> data) {
		// Row 0 is overwritten with the headers once the loading image is taken out. The border is
		// turned on only for the data table; refresh sets it back to 0.
		grid.remove(loadingImage);
		grid.setBorderWidth(1);

		grid.getColumnFormatter().setWidth(0, "50px");
		// Headers use HTML so the bold tags take effect, while the data cells below use Label,
		// which shows the server's text as plain text.
		grid.setWidget(0, 0, new HTML("<b>" + Resources.MSG.key() + "</b>"));
		grid.getColumnFormatter().setWidth(1, "250px");
		grid.setWidget(0, 1, new HTML("<b>" + Resources.MSG.name() + "</b>"));
		grid.getColumnFormatter().setWidth(2, "100px");
		grid.setWidget(0, 2, new HTML("<b>" + Resources.MSG.value() + "</b>"));

		int j = 1;

		// Data starts at row 1, one row per entry in reply order; an empty reply leaves only the
		// header row.
		for (obj4_unidata u : data) {
			grid.setWidget(j, 0, new Label(u.getAttribute_name()));
			grid.setWidget(j, 1, new Label(u.getMod_name()));
			grid.setWidget(j, 2, new Label(u.getAttribute_value()));
			j++;
		}
	}

}
