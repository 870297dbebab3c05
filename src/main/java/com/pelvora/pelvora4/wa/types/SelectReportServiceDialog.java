/*
 * Shows a dialog that fetches a map of report service names to descriptions and lists one row per
 * entry with a radio button, the name and the description. Clicking either label checks that row's
 * radio. Apply stores the checked row's name in reportId and closes the dialog only when a row is
 * checked, and callers read it through getReportId afterwards.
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
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Map;

public class SelectReportServiceDialog extends PelvoraDialog
{	
	public FlexTable table;
 	Button applyButton;
 	Button cancelButton;
 	
 	/**
 	 * Null until apply finds a checked row.
 	 */
 	private String reportId;
 		
	public SelectReportServiceDialog ()
	{
		final Webadmin wa = Webadmin.getInstance();
		setText(Resources.MSG.selectReportService_title());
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
        
        ScrollPanel scroller = new ScrollPanel(table);
		scroller.setSize ("500px", "300px");
		main.add (scroller, DockPanel.CENTER);
        
		add (main);
 		center();
		show();
		// Sent after show; the table is filled by refresh once the map arrives.
		wa.n4ReportService.getReportServices (new AsyncCallback<Map<String, String>>()
		{
 			public void onFailure(Throwable caught)
 			{
 				new WebadminExceptionHandler(caught);
 			}
  			public void onSuccess(Map<String, String> result)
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
     * Row 0 is the header; rows follow the map's keySet iteration order, one per service.
     */
    private void refresh (Map<String, String> reports)
    {    	
    	table.removeAllRows();
    	table.setWidget (0, 0, createHTML("&nbsp;"));
    	// The 50px width goes on the header cell of the name column.
    	table.getCellFormatter().setWidth (0,1,"50px");

    	table.setWidget (0, 1, createBoldLabel(Resources.MSG.name()));
    	table.setWidget (0, 2, createBoldLabel(Resources.MSG.description()));

    	int j = 1;
 		for (final String name: reports.keySet())
 		{
	 		final RadioButton radio = new RadioButton("select");
    		table.setWidget (j, 0, radio);

			// Each row gets its own handler capturing that row's radio, so both labels on a row
			// check the same button.
			ClickHandler ch = new ClickHandler()
			{
				public void onClick (ClickEvent event)
				{
					radio.setValue (true);
				}
			};
			
			Label nameLabel = createLabel (name);
			nameLabel.addClickHandler (ch);
			table.setWidget (j, 1, nameLabel);
			
			Label descLabel = createLabel(reports.get (name));
			descLabel.addClickHandler (ch);
			table.setWidget (j, 2, descLabel);
        	
    		j++;
		}
    }
    
    /**
     * Returns true for the first checked row, false when none is checked.
     */
    private boolean apply ()
    {
    	for (int j = 1; j < table.getRowCount(); j++)
    	{
    		RadioButton rb = (RadioButton) table.getWidget (j, 0);
    		if (rb.getValue())
    		{
    			// The name label's text is the map key as shown, so reportId is the service name.
    			reportId = ((Label) table.getWidget (j, 1)).getText();
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Apply with nothing checked leaves the dialog open.
     */
    public void onClick (ClickEvent event) 
    {
        Button b = (Button) event.getSource();
        if (b == cancelButton)
        	hide();
        else if (b == applyButton)
        	if (apply()) hide();
    }

	/**
	 * Holds the last applied service name, or null if Apply never succeeded.
	 */
	public String getReportId() 
	{
		return reportId;
	}
}
