/*
 * Shows a dialog listing the datasources reported by the server's "info" dsCommand, lets the user
 * pick one (radio buttons) or several (check boxes, for type "datasource-multi") plus an "any
 * running" entry and, in multi mode, a "none" entry, and writes the choice back into the
 * LookupPanel that opened it. The constructor builds the layout, shows the dialog and sends the
 * request. The reply callback groups the returned attribute records by module key into hm and
 * calls refresh, which rebuilds the table from hm and the panel's current value. The Apply button
 * runs apply, which reads column 0 of each row and assigns the result once.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ButtonBase;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class SelectDatasourceDialog extends PelvoraDialog
{
	private LookupPanel to_update;	
	public FlexTable table;
 	Button applyButton;
 	Button cancelButton;
 	Webadmin wa;
 	private AsyncCallback<Vector<obj4_unidata>> callback;
 	/**
 	 * Maps each module key to its set of attribute records (opstatus, ds_name, ds_type and
 	 * others); it is null until the server reply arrives, which is why refresh is only called from
 	 * the callback.
 	 */
 	HashMap<Integer,HashSet<obj4_unidata>> hm;
 	boolean isMultiselect = false;
	/**
	 * Both share the "select" group with the single-select row buttons, so in single mode picking
	 * a datasource unchecks them; check boxes are outside the group, so multi mode clears them in
	 * a click handler instead.
	 */
	RadioButton rb_any, rb_none;
 	
	public SelectDatasourceDialog (LookupPanel lookupPanel, String type)
	{
		// Any type other than "datasource-multi" gives single-select mode; a null type would throw
		// here.
		if (type.equals ("datasource-multi")) 
			isMultiselect = true;
		wa = Webadmin.getInstance();
		to_update = lookupPanel;	
		setText(Resources.MSG.selectDatasource_title());
		
		rb_any = new RadioButton ("select", "");
		rb_none = new RadioButton ("select", "");
		
		callback = new AsyncCallback<Vector<obj4_unidata>>()
		{
 			public void onFailure(Throwable caught)
 			{
 				new WebadminExceptionHandler(caught);
 			}
  			public void onSuccess(Vector<obj4_unidata> result)
  			{
  				// Buckets are rebuilt on each reply, and records with key -1 are skipped; for
  				// example records keyed "3", "3", "5" give two buckets and so two data rows.
  				// getMod_key must hold an integer string or Integer.valueOf throws.
  				hm = new HashMap<Integer,HashSet<obj4_unidata>>();
  				
  				for (obj4_unidata u : result)
  				{
  					int key = Integer.valueOf (u.getMod_key());
  					if (key == -1) continue;
  					HashSet<obj4_unidata> bucket = hm.get (key);
  					if (bucket == null)
  					{
  						bucket = new HashSet<obj4_unidata>();
  						hm.put (key,  bucket);
  					}
  					bucket.add(u);
  				}
  				refresh();
  			}
 		};
 		
		DockPanel main = new DockPanel();
		main.setSpacing(5 );
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment( HorizontalPanel.ALIGN_CENTER);
		hPanel.setSpacing (5);
		applyButton = createButton (Resources.MSG.apply());
		hPanel.add (applyButton);
		cancelButton = createButton (Resources.MSG.cancel());
		hPanel.add (cancelButton);
		main.add (hPanel, DockPanel.SOUTH);
		
		createTableView();
        table.setWidth("100%");
        ScrollPanel scroller = new ScrollPanel(table);
		scroller.setSize ("500px", "300px");
		main.add (scroller, DockPanel.CENTER);
        
		add (main);
 		center();
		show();
 		// Sent after show, so the table stays empty until onSuccess fills hm and calls refresh.
 		wa.n4Svc.dsCommand ("info", -1, null, callback);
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
    	table = new FlexTable ();
        table.setBorderWidth(1);
        table.setCellPadding(3);
        table.setCellSpacing(0);
        table.getRowFormatter().addStyleName(0, "elementTable_H");
        table.addStyleName("elementTable_A");
    }
    
    private void refresh ()
    {
    	// Row 0 is the header, row 1 the "any" entry, row 2 the "none" entry in multi mode only,
    	// and data rows start at j.
    	table.removeAllRows();
    	table.setWidget (0, 0, createBoldLabel("ID"));
    	table.getCellFormatter().setWidth (0,1,"50px");
    	table.setWidget (0, 1, createBoldLabel(Resources.MSG.name()));
    	table.setWidget (0, 2, createBoldLabel(Resources.MSG.type()));
    	table.setWidget (0, 3, createBoldLabel(Resources.MSG.status()));
    	table.getCellFormatter().setWidth (0,2,"100px");
    	
    	table.setWidget (1, 0, rb_any);
    	table.setWidget (1, 1, createHTML("{ " + Resources.MSG.anyRunning() + " }"));
    	table.setWidget (1, 2, createHTML("&nbsp;"));
    	table.setWidget (1, 3, createHTML("&nbsp;"));
 		
   		// A current value starting "{a", as apply writes "{any}", preselects the "any" entry; "{n"
   		// does the same for "none".
   		if (to_update.getSelectedValue().startsWith("{a")) rb_any.setValue (true);    	
    	
 		int j = 2;
		if (isMultiselect)
		{
	    	table.setWidget (2, 0, rb_none);
	    	table.setWidget (2, 1, createHTML("{ " + Resources.MSG.none() + " }"));
	    	table.setWidget (2, 2, createHTML("&nbsp;"));
	    	table.setWidget (2, 3, createHTML("&nbsp;"));

	 		if (to_update.getSelectedValue().startsWith("{n")) rb_none.setValue (true);    	
			j++;
		}
		
 		// Holds the integer IDs in the current comma-separated value; for example "3,5:x,abc"
 		// yields keys 3, 5 and -99, since parts that don't parse map to -99.
 		HashMap <Integer, Boolean > tu_sel = new HashMap <Integer, Boolean>();		// used for multiselect
   		for (String x : to_update.getSelectedValue().split (","))
		{
			int parsed = safeParseInt (x, -99);
			tu_sel.put (parsed, true);
		}
		// Each bucket fills one row in HashMap iteration order, not key order; attributes other
		// than the three names below are ignored.
		for (HashSet<obj4_unidata> hs : hm.values())
		{
			Iterator<obj4_unidata> hsi = hs.iterator();
			while (hsi.hasNext())
			{
				obj4_unidata u = hsi.next();
				if (u.getAttribute_name().equals ("opstatus"))
				{
					table.setWidget (j, 3, createHTML(u.getAttribute_value()));
				}
				else if (u.getAttribute_name().equals ("ds_name"))
				{
					table.setWidget (j, 1, createHTML(u.getAttribute_value()));
				}
				else if (u.getAttribute_name().equals ("ds_type"))
				{
					// The ds_type record creates the row's selector, labelled with the mod key,
					// which apply later reads back as the datasource ID.
					ButtonBase w = null;
					if (isMultiselect)
					{
						CheckBox ck = new CheckBox (u.getMod_key());
						if (tu_sel.get (Integer.parseInt (u.getMod_key())) != null)
							ck.setValue (true);
						w = ck;
					}
					else
					{
			 			RadioButton rb = new RadioButton("select", u.getMod_key());
			 	   		// Single mode compares the whole current value with the key as strings, so
			 	   		// "3" matches key "3" but "3:x" matches nothing.
			 	   		if (to_update.getSelectedValue().equals (u.getMod_key())) 
			 	   			rb.setValue(true);
			 			w = rb;
		 			}
		    		w.setStyleName ("plainText");
					// Clicking any datasource unchecks both pseudo-entries, so apply's early
					// returns for "any" and "none" no longer fire.
					w.addClickHandler (new ClickHandler() 
					{
						public void onClick(ClickEvent event) 
						{
							rb_any.setValue (false);
							rb_none.setValue (false);
						}
					});

					table.setWidget (j, 0, w);					
					table.setWidget (j, 2, createHTML(u.getAttribute_value()));
				}
			}
			// Advances once per bucket, even when the bucket lacks some attributes.
			j++;
		}
    }
    
    
    
    /**
     * Scans rows top-down: a checked "any" or "none" entry, or a checked radio button, assigns and
     * returns at once, while checked boxes are collected; ticking 3 and 7 builds ",3,7", which
     * becomes "3,7".
     */
    private void apply ()
    {
    	String t = "";
    	for (int i = 1; i < table.getRowCount(); i++)
    	{
    		ButtonBase rb = (ButtonBase) table.getWidget (i, 0);
    		if (rb == rb_any && rb_any.getValue())
    		{
				to_update.assignSelectedObject (0, "{any}");
    			return;
    		}
    		if (rb == rb_none && rb_none.getValue())
    		{
				to_update.assignSelectedObject (0, "{none}");
    			return;
    		}
    		if (rb instanceof CheckBox)
    		{
    			CheckBox cb = (CheckBox)rb;
    			if (cb.getValue())
    			{
    				t += "," + cb.getText();
    			}
    		}
    		if (rb instanceof RadioButton)
    		{
    			RadioButton r = (RadioButton)rb;
    			if (r.getValue())
    			{
    				// The radio's text gives the integer ID, and the column 1 widget's text gives
    				// the datasource name.
    				to_update.assignSelectedObject (WAUtils.safeParseInt (r.getText(),0), 
    							((HTML)table.getWidget(i,1)).getText());
    				return;
    			}
    		}
    	}
    	// With nothing checked the panel keeps its value, though onClick still closes the dialog.
    	if (t.length() == 0)
    	{
    		System.err.println ("nothing selected?");
    		return;
    	}
    	t = t.substring (1);
		to_update.assignSelectedObject (0, t);
    }
    
    /**
     * Apply always closes the dialog after apply, whether or not anything was assigned.
     */
    public void onClick (ClickEvent event) 
    {
        Button b = (Button) event.getSource();
        if (b == cancelButton)
        	hide();
        else if (b == applyButton)
        {
        	apply();
        	hide();
        }
    }
    
 	/**
 	 * Parses the part before the first colon, returning defaultValue when it isn't an integer;
 	 * "12:abc" gives 12 and "x" gives the default. value must not be null.
 	 */
 	public static int safeParseInt (String value, int defaultValue)
 	{
 		int result = defaultValue; 
 		int colon = value.indexOf (':');
 		if (colon != -1)
 			value = value.substring (0, colon);	// cut off any extra sub-fields
 		try 
 		{
 			result = Integer.parseInt (value); 
 		} catch (Exception e) {}
 		return result;
 	}
}
