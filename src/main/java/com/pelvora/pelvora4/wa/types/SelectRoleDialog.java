/*
 * Edits a set of roles: it parses the LookupPanel's current value with RoleModel.parse, shows one
 * check-box row per entry of RoleModel.available_items, and ticks the rows whose code appears in
 * the parsed list. Apply collects the ticked items, passes them to RoleModel.construct and assigns
 * the resulting string to the panel. Refresh resets the boxes to the value parsed at opening.
 * createTableView, refresh and apply find rows only by walking available_items.values() in step
 * with the row counter, so that collection must keep the same entries and order while the dialog
 * is open. No server call is made.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;

import java.util.Vector;

public class SelectRoleDialog extends PelvoraDialog
{
	private LookupPanel to_update;	
	public Grid table;
 	Button applyButton;
 	Button refreshButton;
 	Button cancelButton;
 	/**
 	 * Parsed once in the constructor and never changed by apply, which is why Refresh restores the
 	 * state from when the dialog opened.
 	 */
 	Vector<RoleModel.item> current_items;

	public SelectRoleDialog (LookupPanel lookupPanel)
	{
		to_update = lookupPanel;	
		setText(Resources.MSG.selectRole_title());
		
		current_items = RoleModel.parse (to_update.getSelectedValue());

 		DockPanel main = new DockPanel();
		main.setSpacing(5 );
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment( HorizontalPanel.ALIGN_CENTER);
		hPanel.setSpacing (5);
		applyButton = createButton (Resources.MSG.apply());
		hPanel.add (applyButton);
		refreshButton = createButton (Resources.MSG.refresh());
		hPanel.add (refreshButton);
		cancelButton = createButton (Resources.MSG.cancel());
		hPanel.add (cancelButton);
		main.add (hPanel, DockPanel.SOUTH);
		
		createTableView();
        table.setWidth("100%");
        ScrollPanel scroller = new ScrollPanel(table);
		scroller.setSize ("490px", "300px");
		main.add (scroller, DockPanel.CENTER);
        
		add (main);
 		center();
		show();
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
 	
    public void createTableView() 
    {
    	int items = RoleModel.available_items.size();
    	// A fixed-size Grid with one header row plus one row per available item, and three
    	// columns.
    	table = new Grid (items + 1, 3);
        table.setBorderWidth(1);
        table.setCellPadding(3);
        table.setCellSpacing(0);
        table.getRowFormatter().addStyleName(0, "elementTable_H");
        table.addStyleName("elementTable_A");
    	
        table.setWidget (0, 0, createBoldLabel(Resources.MSG.selectRole_enabled()));
        table.getCellFormatter().setWidth (0, 0, "100px");
        table.setWidget (0, 1, createBoldLabel(Resources.MSG.role()));
        table.setWidget (0, 2, createBoldLabel(Resources.MSG.description()));
        
         
        int i = 1;
        for (RoleModel.item ri : RoleModel.available_items.values())
        {
        	table.setWidget (i, 0, new CheckBox ());
			table.setWidget (i, 1, createHTML(ri.getCode().toString()));
			table.setWidget (i, 2, createHTML(ri.getDescription()));
        	i++;
        }
        
        // Ticks the boxes from current_items before the dialog is shown.
        refresh ();
    }
    
    
    
    /**
     * Unticks each box, then ticks it if any item in current_items has an equal code; parsed items
     * whose code is not available are ignored. With current codes A and C, only the rows for A and
     * C are ticked.
     */
    private void refresh ()
    {
    	int i = 1;
        for (RoleModel.item ri : RoleModel.available_items.values())
        {
        	CheckBox cb = (CheckBox) table.getWidget (i, 0);
        	cb.setValue (false);
        	for (RoleModel.item ci: current_items)
        	{
        		if (ci.getCode().equals (ri.getCode()))
        		{
        			cb.setValue (true);
	          		break;
        		}
        	}
        	i++;
        }
    }
    
    
    /**
     * Collects the ticked items in available_items order; if nothing is ticked, construct still
     * receives an empty vector and its result is assigned.
     */
    private void apply ()
    {
    	int i = 1;
    	Vector<RoleModel.item> new_items = new Vector<RoleModel.item>();
        for (RoleModel.item ri : RoleModel.available_items.values())
        {
        	CheckBox cb = (CheckBox) table.getWidget (i, 0);
        	if (cb.getValue())
        		new_items.add (ri);
        	i++;
        }
        String roles = RoleModel.construct (new_items);
		to_update.assignSelectedObject (0, roles);
    }
    
    /**
     * Refresh only resets the boxes and keeps the dialog open; Apply always assigns and then
     * closes it.
     */
    public void onClick (ClickEvent event) 
    {
        Button b = (Button) event.getSource();
        if (b == cancelButton)
        	hide();
        else if (b == refreshButton)
        	refresh();
        else if (b == applyButton)
        {
        	apply();
        	hide();
        }
    }
    


}
