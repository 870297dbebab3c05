/*
 * Shows an editor dialog that lists each port of an SNMP device and lets the user attach
 * accounting units to unassigned ports. createGrid builds one row per entry of dev.ports. Column 3
 * holds either an override image plus a contract lookup, for a port whose value starts with "0",
 * or the assigned label plus a remove image. apply collects the non-empty lookup selections and
 * sends them with snmpCreateAcctUnits. On a non-null result it replaces dev, refreshes the parent
 * editor and rebuilds the grid. The override and remove handlers change only the in-memory port
 * objects in dev.ports.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

public class SnmpDevicePortEditor extends AbstractSpecificEditor {

/**
 * Device whose ports fill the grid. It is replaced by the server's copy after a successful apply.
 */
private obj4_snmpdevice dev;
private Grid g;
/**
 * Parent editor, refreshed with the current device after apply or a manual override.
 */
private ee_snmpdevice editor;

public SnmpDevicePortEditor(obj4_snmpdevice dev, ee_snmpdevice editor) {
	this.dev = dev;
	this.editor = editor;
	this.setText(Resources.MSG.snmpDevicePortSettings());
	init();
}

@Override
protected void refresh() {
	// Removes the old grid first so the scroller holds only the freshly built one.
	if (g != null) {
		scroller.remove(g);
	}
	scroller.add(createGrid());
}

protected void apply() {
	Vector<obj4_unidata> create_req = new Vector<obj4_unidata>();
	// Row 0 is the header. Only rows whose column 3 panel has a LookupPanel at index 1 and a
	// nonzero selection become requests.
	for (int i=1; i<g.getRowCount(); i++) {
		Widget w = g.getWidget(i, 3);
		if (w instanceof HorizontalPanel) {
			// Unassigned rows hold the override image at index 0 and the lookup at index 1.
			// Assigned rows hold a Label at index 1, so the instanceof check skips them.
			w = ((HorizontalPanel) w).getWidget(1);				
			if (w instanceof LookupPanel) {
				LookupPanel lp = (LookupPanel) w;
				if (lp.getSelectedObjectId() != 0) {
					obj4_unidata ud = new obj4_unidata();
					Label lb = (Label) g.getWidget(i, 0);
					// The port id comes from the interface label's title set in createGrid.
					// safeParseInt is given 0 as its fallback.
					int id = WAUtils.safeParseInt(lb.getTitle(), 0);
					ud.setId(id);
					// mod_key carries the selected contract id as text.
					ud.setMod_key(""+lp.getSelectedObjectId());
					create_req.add(ud);
				}
			}
		}
	}
	// Nothing is sent when no lookup has a selection.
	if (create_req.size() > 0) {
		Webadmin.getInstance().n4Svc.snmpCreateAcctUnits(dev.getId(), create_req,
				new AsyncCallback<obj4_snmpdevice>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}
					@Override
					public void onSuccess(obj4_snmpdevice result) {
						// A null result leaves the device and the grid unchanged.
						if (result != null) {
							dev = result;
							editor.refresh(result);
							refresh();
						}
					}
				});
	}
}

protected Grid createGrid() {
	// One header row plus one row per port, with four columns.
	g = new Grid(1+dev.ports.size(), 4); 
	g.setBorderWidth(1);
	g.setCellPadding(3);
	g.setCellSpacing(0);
	g.setWidth("100%");
	g.getColumnFormatter().setWidth(0, "150px");
	g.getColumnFormatter().addStyleName(0, "elementTable_H");
	g.addStyleName("elementTable_A");
	
	g.setWidget(0, 0, createBoldLabel(Resources.MSG.snmpIfName()));
	g.setWidget(0, 1, createBoldLabel(Resources.MSG.snmpIfStatus()));
	g.setWidget(0, 2, createBoldLabel(Resources.MSG.snmpIfDesciption()));
	g.setWidget(0, 3, createBoldLabel(Resources.MSG.snmpAU()));
	
	int i=1;
	for (obj4_unidata ud : dev.ports) {
		Label ifname = createLabel(ud.getMod_name());
		// The title stores the port id so apply can map the row back to its port.
		ifname.setTitle(""+ud.getId());
		g.setWidget(i, 0, ifname);
		
		// attribute_name holds space-separated tokens. The first is shown as the status, and a
		// second token equal to "CONN" highlights the cell; for example, "up CONN" shows "up"
		// highlighted.
		String [] ps = ud.getAttribute_name().split(" ");
		g.setWidget(i, 1, createLabel(ps[0]));
		if (ps[1].equals("CONN")) {
			g.getCellFormatter().setStyleName(i, 1, "eesChanged");
		}

		g.setWidget(i, 2, createLabel(WAUtils.trimString(ud.getMod_key(), 32)));
		
		// Splits into at most two parts: the unit id and the rest as a label. For example, "17
		// {overriden AU=17}" gives "17" and "{overriden AU=17}", while a leading "0" marks the
		// port as unassigned.
		String au[] = ud.getAttribute_value().split(" ", 2);			
		HorizontalPanel hpu = new HorizontalPanel();
		hpu.setSpacing(2);
		hpu.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hpu.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

		if (au[0].equals("0")) {
			Image ext = new Image("/images/externalize.gif");
			ext.setTitle(""+ud.getId());
			ext.addStyleName("navSmallButton");
			ext.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					Image im = (Image) event.getSource();
					int pid = Integer.parseInt(im.getTitle());
					obj4_unidata port = null;
					
					for (obj4_unidata ud : dev.ports) {
						if (ud.getId() == pid) {
							port = ud;
						}
					}
					// The alert only informs the user. A cancelled prompt, "0", or input that
					// parses to 0 changes nothing.
					Window.alert("WARINIG! You are about to manually assign this SNMP device ["+dev.getName()+"]"
							+", port ["+port.getMod_name()+"]"
							+" to an AcctUnit ID. There will be no reference checks made. Use at your own risk. Agree?");
					String res = Window.prompt("Enter EXISTING AcctUnit ID", "");
					if (res != null && !res.equals("0")) {
						int j = WAUtils.safeParseInt(res, 0);
						if (j != 0) {
							System.err.println("overriden: SNMP device ["+dev.getName()+"]"+", port ["+port.getMod_name()+"] to AU ID="+j);
							// Entering 42 stores "42 {overriden AU=42}", so the rebuilt grid shows
							// the port as assigned with that label.
							port.setAttribute_value(""+j+" {overriden AU="+j+"}");
							editor.refresh(dev);
							refresh();							
						}
					}
				}
			});
			hpu.add(ext);
			LookupPanel lp = new LookupPanel("contract");
			hpu.add(lp);
			g.setWidget(i, 3, hpu);
		} else {
			Label lb = createLabel(au[1]);
			hpu.add(lb);
			Image rb = new Image("/images/remove.gif");
			// The title holds the port id and the current unit id. The handler reads only the id.
			rb.setTitle(""+ud.getId()+" "+au[0]);
			rb.addStyleName("navSmallButton");
			rb.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					Image im = (Image) event.getSource();
					String [] data = im.getTitle().split(" ");
					int pid = Integer.parseInt(data[0]);
					
					for (obj4_unidata ud : dev.ports) {
						if (ud.getId() == pid) {
							// Strikes the label through and hides the image without rebuilding the
							// grid. Because attribute_value becomes "0", the next rebuild from
							// this dev shows the port as unassigned.
							lb.addStyleName("striketrough");
							im.setVisible(false);
							ud.setAttribute_value("0");
						}
					}
				}
			});
			hpu.add(rb);
			g.setWidget(i, 3, hpu);
		}
		
		i++;
	}
	return g;
}

}// end class
