/*
 * Builds the dashboard page. Titled tables for units, elements and processes sit in a left column,
 * and tables for traffic, database and resources sit in a right column, with a help button beside
 * them. The constructor shows a wait indicator and requests the dashboard data once. The callback
 * fills the tables and hides the indicator whether the call succeeds or fails. fillWithData adds
 * two 24-hour chart images and places each returned entry in a table chosen by the prefix of its
 * key.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

public class DashboardView extends BaseView {

	private PelvoraTable elementsTable;
	private PelvoraTable sqlTable;
	private PelvoraTable processTable;
	private PelvoraTable systemTable;
	private PelvoraTable unitsTable;
	private PelvoraTable trafficTable;

	public DashboardView(Webadmin webadmin) {
		// Sets the page heading shared by the whole Webadmin view.
		webadmin.mainHeader.setHTML( Resources.MSG.dashboard());

		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(5);
		
		VerticalPanel leftPanel = new VerticalPanel();
		leftPanel.setSpacing(5);
		
    	VerticalPanel rightPanel = new VerticalPanel();
    	rightPanel.setSpacing(5);

    	hp.add(leftPanel);
    	hp.add(rightPanel);
    	
    	// The left and right column widths; the chart images requested later are 300 and 350
    	// pixels wide, which fits inside them.
    	String lwidth = "350px";
    	String rwidth = "450px";

    	// Units
        DecoratorPanel unitsPanel = new DecoratorPanel();
        VerticalPanel vp = new VerticalPanel();        
        vp.setWidth(lwidth);
        
        unitsTable = createTable( Resources.MSG.dashboard_actively_units());

        vp.add(unitsTable);
        unitsPanel.add(vp);
        leftPanel.add(unitsPanel);

        // Traffic
        DecoratorPanel trafficPanel = new DecoratorPanel();
        vp = new VerticalPanel();
        vp.setWidth(rwidth);
        
        trafficTable = createTable( Resources.MSG.dashboard_traffic());        

        vp.add(trafficTable);
        trafficPanel.add(vp);
        rightPanel.add(trafficPanel);

        // Elements
        DecoratorPanel elementsPanel = new DecoratorPanel();
        vp = new VerticalPanel();
        vp.setWidth(lwidth);
        
        elementsTable = createTable( Resources.MSG.dashboard_elements());

        vp.add(elementsTable);
        elementsPanel.add(vp);
        leftPanel.add(elementsPanel);        

        // Processes 
        DecoratorPanel processPanel = new DecoratorPanel();

        vp = new VerticalPanel(); 
        vp.setWidth(lwidth);
        
        processTable = createTable( Resources.MSG.dashboard_processes());
        
        vp.add(processTable);
        processPanel.add(vp);
        leftPanel.add(processPanel);

        // SQL
        DecoratorPanel sqlPanel = new DecoratorPanel();

        vp = new VerticalPanel();
        vp.setWidth(rwidth);
        
        sqlTable = createTable( Resources.MSG.dashboard_database());

        vp.add(sqlTable);
        sqlPanel.add(vp);
        rightPanel.add(sqlPanel);

        // System
        DecoratorPanel systemPanel = new DecoratorPanel();

        vp = new VerticalPanel(); 
        vp.setWidth(rwidth);
        
        systemTable = createTable( Resources.MSG.dashboard_resources());
        
        vp.add(systemTable);
        systemPanel.add(vp);
        rightPanel.add(systemPanel);

        // hideWait runs in both branches, so the indicator is cleared on failure as well as on
        // success.
        AsyncCallback<Vector<obj4_unidata>> callback = new AsyncCallback<Vector<obj4_unidata>>() {

            public void onFailure(Throwable caught) {
                new WebadminExceptionHandler(caught);
                hideWait();
            }

            public void onSuccess(Vector<obj4_unidata> result) {
                fillWithData(result);
                hideWait();
            }

        };
    	VerticalPanel helpPanel = new VerticalPanel();
    	helpPanel.setSpacing(5);
    	helpPanel.add(createHelpButton("dashboard"));
		
    	hp.add(helpPanel);
    	
		initWidget(hp);
		
		showWait();
		
		// The only data request; the dashboard is not refreshed after this.
		webadmin.n4Svc.getDashboard("", callback);
	}

	/**
	 * Row 0 holds the title across two columns, so data rows start at row 1. The title is inserted
	 * into the HTML unescaped.
	 */
	private PelvoraTable createTable(String title) {
		PelvoraTable table = new PelvoraTable();
		table.setWidth("100%");
		table.setCellSpacing(5);
		table.setWidget(0, 0, new HTML("<h3>"+title+"</h3>"));
		table.getFlexCellFormatter().setColSpan(0, 0, 2);
		return table;
	}

	private void fillWithData(Vector<obj4_unidata> result) {
		// 86400000 ms is 24 hours, so both charts cover the last day, ending now.
		long endTime=System.currentTimeMillis();
		long startTime=endTime-86400000;
		// Chart size and time range are passed as query parameters to an image URL relative to the
		// module base.
		String url=GWT.getModuleBaseURL() + "units.img?width=300&height=120&startTime="+startTime+"&endTime="+endTime;
		Image image = new Image(url);
		unitsTable.setWidget(1, 0, image);
		
		url=GWT.getModuleBaseURL() + "traffic.img?width=350&height=120&startTime="+startTime+"&endTime="+endTime;
		image = new Image(url);
		trafficTable.setWidget(1, 0, image);

		// Each table keeps its own row counter starting at 1. A matching entry gets a bold label
		// looked up by its key and its value indented by four non-breaking spaces. The prefixes of
		// the four loops do not overlap, so an entry lands in at most one table, and an entry
		// matching none is not shown.
		int r;
		r=1;
		for (obj4_unidata obj : result) {
			if (obj.getMod_key().startsWith("js_num_")) {
				elementsTable.setWidget(r, 0, createHTML("<b>"+Resources.CONST.getString(obj.getMod_key())+"</b>"));
				elementsTable.setWidget(r++, 1, createHTML("&nbsp;&nbsp;&nbsp;&nbsp;"+obj.getAttribute_value()));
			}
		}

		r=1;
		for (obj4_unidata obj : result) {
			if (obj.getMod_key().startsWith("js_sql_")||obj.getMod_key().startsWith("js_jdbc_")||obj.getMod_key().startsWith("js_db_")) {
				sqlTable.setWidget(r, 0, createHTML("<b>"+Resources.CONST.getString(obj.getMod_key())+"</b>"));
				sqlTable.setWidget(r++, 1, createHTML("&nbsp;&nbsp;&nbsp;&nbsp;"+obj.getAttribute_value()));
			}
		}

		r=1;
		for (obj4_unidata obj : result) {
			if (obj.getMod_key().startsWith("js_ds_")||obj.getMod_key().startsWith("js_discovery_")
			||obj.getMod_key().startsWith("js_auth_")||obj.getMod_key().startsWith("js_rpc_")
			||obj.getMod_key().startsWith("js_monitored")||obj.getMod_key().startsWith("js_billing_")) 
			{
				// If building the label throws, nothing is written and r is not advanced, so the
				// next matching entry takes the same row.
				try {
				processTable.setWidget(r, 0, createHTML("<b>"+Resources.CONST.getString(obj.getMod_key())+"</b>"));
				processTable.setWidget(r++, 1, createHTML("&nbsp;&nbsp;&nbsp;&nbsp;"+obj.getAttribute_value()));
				} catch (Exception ex) {}
			}
		}

		r=1;
		for (obj4_unidata obj : result) {
			if (obj.getMod_key().startsWith("js_disk_")||obj.getMod_key().startsWith("js_aem_")
			||obj.getMod_key().startsWith("js_version")||obj.getMod_key().startsWith("ws_server")) 
			{
				// Uses the same skip-on-exception handling as the process table, so an entry whose
				// label lookup fails leaves no gap in the resources table.
				try {
				systemTable.setWidget(r, 0, createHTML("<b>"+Resources.CONST.getString(obj.getMod_key())+"</b>"));
				systemTable.setWidget(r++, 1, createHTML("&nbsp;&nbsp;&nbsp;&nbsp;"+obj.getAttribute_value()));
				} catch (Exception ex) {}
			}
		}
	}

}
