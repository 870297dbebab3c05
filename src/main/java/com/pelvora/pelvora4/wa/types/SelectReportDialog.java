/*
 * Shows a dialog that fetches the report list from the report service and lists one radio button
 * and name per report, where clicking a name also checks its radio. Apply stores the checked
 * report in report and closes the dialog only when a row is checked; Cancel or Escape close
 * without changing it. Callers read the choice through getReport after the dialog is hidden.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.List;

public class SelectReportDialog extends PelvoraDialog
{	
	public FlexTable table;
 	Button applyButton;
 	Button cancelButton;
 	
 	/**
 	 * Kept in the same order as the table rows, so row j corresponds to reports.get(j - 1).
 	 */
 	private List<obj4_report> reports;
 	/**
 	 * Null until apply finds a checked row.
 	 */
 	private obj4_report report;
 		
	public SelectReportDialog ()
	{
		final Webadmin wa = Webadmin.getInstance();
		setText(Resources.MSG.selectReport_title());
		DockPanel main = new DockPanel();
		main.setSpacing(5 );
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		hPanel.setSpacing (5);
		applyButton = createButton (Resources.MSG.apply());
		hPanel.add (applyButton);
		cancelButton = createButton (Resources.MSG.cancel());
		hPanel.add (cancelButton);

		main.add (hPanel, DockPanel.SOUTH);
		
    	table = new FlexTable ();
		
        table.setBorderWidth(1);
        table.setCellPadding(3);
        table.setCellSpacing(0);
        table.getRowFormatter().addStyleName(0, "elementTable_H");
        table.addStyleName("elementTable_A");
        
        table.setWidth("100%");
        
        ScrollPanel scroller = new ScrollPanel (table);
		scroller.setSize ("400px", "200px");
		main.add (scroller, DockPanel.CENTER);
        
		add (main);
 		center();
		show();
		// Sent after show, so the table stays empty until the reply arrives and refresh runs.
		wa.n4ReportService.getReports (new AsyncCallback<List<obj4_report>>()
		{
 			public void onFailure(Throwable caught)
 			{
 				new WebadminExceptionHandler(caught);
 			}
  			public void onSuccess(List<obj4_report> result)
  			{
  				refresh (result);
  			}
 		});
	}
	
	/**
	 * Escape hides the dialog without applying, and the event still reaches the superclass.
	 */
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) 
	{ 
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) 
			hide();  
		super.onPreviewNativeEvent(event); 
	}
 	
    /**
     * Rebuilds the table: row 0 is a header with an empty selector column 24px wide, then rows 1
     * to n hold one report each in list order.
     */
    private void refresh (List<obj4_report> reports)
    {    	
    	this.reports = reports;
    	
    	table.removeAllRows();
    	table.setWidget (0, 0, createHTML ("&nbsp;"));
    	table.getCellFormatter().setWidth (0,0,"24px");
    	table.setWidget (0, 1, createBoldLabel(Resources.MSG.name()));

    	int j = 1;
    	
 		// One handler serves every name label: it finds the clicked cell's row and checks the
 		// radio in column 0 of that row.
 		ClickHandler ch = new ClickHandler()
 		{
			public void onClick (ClickEvent event) 
			{
				HTMLTable.Cell cell = table.getCellForEvent (event);
				((RadioButton) table.getWidget (cell.getRowIndex(), 0)).setValue (true);
			}
		};

    	for (obj4_report report: reports)
    	{
	 		// All radios share the "select" group, so at most one report is checked at a time.
	 		RadioButton radio = new RadioButton("select");
    		table.setWidget (j, 0, radio);
    		Label nameLabel = createLabel (report.getName());
    		nameLabel.addClickHandler (ch);
    		table.setWidget (j, 1, nameLabel);
    		j++;
 		}
    }
    
    /**
     * Returns true for the first checked row; with rows 1 to 3 and row 2 checked, report becomes
     * reports.get(1). Returns false when nothing is checked.
     */
    private boolean apply ()
    {
    	for (int j = 1; j < table.getRowCount(); j++)
    	{
    		RadioButton rb = (RadioButton) table.getWidget (j, 0);
    		if (rb.getValue())
    		{
    			report = reports.get (j - 1);
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public void onClick (ClickEvent event) 
    {
        Button b = (Button) event.getSource();
        if (b == cancelButton)
        	hide();
        else if (b == applyButton)
        {
        	// Apply with nothing checked leaves the dialog open.
        	if (apply()) hide();
        }
    }
        
	/**
	 * Holds the last applied report, or null if Apply never succeeded.
	 */
	public obj4_report getReport() 
	{
		return report;
	}
}
