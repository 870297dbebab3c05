/*
 * Shows an editor dialog for one tariff's specific parameters. refresh shows a loading image and
 * requests the parameter definitions for the tariff's class name. The callback stores the
 * definitions and replaces the image with a grid: one row per definition, whose input starts at
 * the tariff's stored value from t.data or else the default. apply sends only the rows whose value
 * differs from the default, with INTEGER values and unparsable DOUBLE values rewritten first, then
 * copies the returned data into t. A locked tariff blocks apply with a message.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.ss_tariff;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

public class SpecificTariffParametersEditor extends AbstractSpecificEditor
{

	/**
	 * Kept as passed, even when it is not a tariff.
	 */
	protected obj4 obj;
	/*
	 * Edited tariff
	 */
	protected obj4_tariff t;
	public Grid grid;
	
	private AsyncCallback<Vector<ss_tariff>> callback;
	/**
	 * Definitions from the last response. createGrid sizes its rows from them, and apply reads
	 * defaults from them by key.
	 */
	private Vector<ss_tariff> default_tariff_params;
	
	public SpecificTariffParametersEditor(obj4 element) 
	{
		obj = element;
		grid = null;
		if (!(element instanceof obj4_tariff)) 
		{
			// For a non-tariff element the dialog is neither titled nor initialised, and t and
			// callback stay null.
			return;
		}
		
		t = (obj4_tariff)element;
		
		callback =  new AsyncCallback<Vector<ss_tariff>>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}
			
			@Override
			public void onSuccess(Vector<ss_tariff> tp) 
			{
				// Stored before createGrid runs, since createGrid builds its rows from this list.
				default_tariff_params = tp;
				scroller.remove(loadingImage);
				scroller.add(createGrid());
				for (ss_tariff tariff : default_tariff_params) 
				{
				}
			}
		};
		
		
		this.setText(Resources.MSG.tariffSpecific());
		
		this.init();
	}

	@Override
	protected String getHelpId() {
		// The help id is the tariff's class name in lower case.
		return t.getClassname().toLowerCase();
	}

	
	@Override
	public void onClick(ClickEvent event) 
	{
		if (event.getSource() == applyButton) 
		{
			// A locked tariff shows a message instead of applying. Other buttons go to the
			// superclass.
			if ( (t != null) && (t.getLocked()) )
			{
				Window.alert(Resources.MSG.tariffUsed());
			}
			else 
			{
				apply();
			}
		} 
		else 
		{
			super.onClick(event);
		}
	}

	
	@Override
	protected void refresh() 
	{
		if (grid != null) 
		{
			scroller.remove(grid);
		}
		// The loading image stays until the callback swaps it for a new grid.
		scroller.add(loadingImage);
		
		Webadmin.getInstance().n4Svc.getTariffParams(t.getClassname(),callback);
	}

	
	@Override
	protected void apply() 
	{
		Vector<obj4_unidata> new_tariff_params = new Vector<obj4_unidata>();
		
		// Rows from 1 follow the definitions: column 1 is the key, column 2 the type and column 3
		// the input.
		int j = grid.getRowCount();
		for (int i=1; i<j; i++) 
		{
			Label ke = (Label) grid.getWidget(i, 1);
			Label te = (Label) grid.getWidget(i, 2);
			
			Widget w = grid.getWidget(i, 3);
			String widget_value = "";
			if (w instanceof TextBox) 
			{
				widget_value = ((TextBox) w).getText();
			} 
			else if (w instanceof ListBox) 
			{
				widget_value = ((ListBox) w).getItemText(((ListBox) w).getSelectedIndex());
			}
			
			String dv = "";
			// The default is matched by key, and the last match wins. With no match dv stays "",
			// so any non-empty value is sent.
			for (ss_tariff dtp : default_tariff_params)
			{
				if (dtp.getDbkey().equals(ke.getText())) 
				{
					dv = dtp.getDefault_value();
				}
			}
			
			// Compares the raw text before any normalising. For example, default "10" and box text
			// "10" send nothing for that key.
			if ( !widget_value.equals(dv) ) 
			{
				obj4_unidata p = new obj4_unidata();
				p.setMod_name("specific");
				p.setMod_key(""+t.getId());
				p.setAttribute_name(ke.getText());
				
				if ("DOUBLE".equals(te.getText())) 
				{
					String v = widget_value;
					if (( v != null) && (v.length() > 0) ) 
					{
						try 
						{
							// Text that already parses is sent as typed. Otherwise
							// WAUtils.parseDouble's result replaces both the box text and the
							// value sent.
							Double.parseDouble(v);
						} 
						catch (Exception e) 
						{
							double val = WAUtils.parseDouble(v);
							((TextBox) w).setText(""+val);
							widget_value=""+val;
						}
					}
				}
				else if ("INTEGER".equals(te.getText())) 
				{
					// INTEGER values are always rewritten through safeParseInt, with 0 as its
					// fallback, and the box shows the result.
					int val = WAUtils.safeParseInt(widget_value,0);
					((TextBox) w).setText(""+val);
					widget_value = ""+val;
				}
				p.setAttribute_value(widget_value);
				new_tariff_params.add(p);
			}
		}
		
		// The list is sent even when empty.
		Webadmin.getInstance().n4Svc.setTariffParams(t.getId(), new_tariff_params, new AsyncCallback<obj4_tariff>() 
		{
			@Override
			public void onFailure(Throwable caught) 
			{
				new WebadminExceptionHandler(caught);
			}
			
			@Override
			public void onSuccess(obj4_tariff result) 
			{
				if (result != null) {
					// Only t.data is replaced. The grid is not rebuilt here.
					t.data = result.data;
				}
			}
		});
	}

	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) 
	{
		// Find out which key was pressed.
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) 
		{
			hide();
		}
		super.onPreviewNativeEvent(event);
	}
	
	
	@Override
	protected Grid createGrid() 
	{
		// One header row plus one row per definition.
		grid = new Grid(default_tariff_params.size()+1, 4);
		grid.getRowFormatter().addStyleName(0, "elementTable_H");
		grid.addStyleName("elementTable_A");
		grid.setBorderWidth(1);
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setWidth("100%");
		grid.getColumnFormatter().setWidth(0, "300px");

		grid.setWidget(0, 0, createBoldLabel(Resources.MSG.name()));
		grid.getColumnFormatter().setWidth(1, "100px");
		grid.setWidget(0, 1, createBoldLabel(Resources.MSG.key()));
		grid.getColumnFormatter().setWidth(2, "100px");
		grid.setWidget(0, 2, createBoldLabel(Resources.MSG.type()));
		grid.getColumnFormatter().setWidth(3, "100px");
		grid.setWidget(0, 3, createBoldLabel(Resources.MSG.value()));

		int j=1;
		for (ss_tariff x : default_tariff_params) 
		{
			Label lab = createLabel(x.getName());
			lab.setTitle(x.getDescription());
			grid.setWidget(j, 0, lab);
			grid.setWidget(j, 1, createLabel(x.getDbkey()));
			grid.setWidget(j, 2, createLabel(x.getType().toString()));
			String c_val = x.getDefault_value();
			boolean c_ch = false;
			
			// Any type other than SELECT gets a text box. SELECT gets a list of its options.
			if (!"SELECT".equals(x.getType().toString())) 
			{
				TextBox tb = createTextBox();
				// A stored entry with this key overrides the default and switches the style to
				// changed. If several match, the last one wins.
				for (obj4_unidata ux : this.t.data) 
				{
					if (ux.getAttribute_name().equals(x.getDbkey())) 
					{
						c_ch = true;
						c_val = ux.getAttribute_value();
					}
				}
				if (c_ch) 
				{
					tb.setStyleName("plainText eesChanged");
				} 
				else 
				{
					tb.setStyleName("plainText eesDefault");
				}
				tb.setValue(c_val);
				grid.setWidget(j, 3, tb);
			}
			else 
			{
				ListBox lb = new ListBox();
				int k=0;
				for (int i=0; i < x.getType_select().length; i++) 
				{
					String si = x.getType_select()[i];
					lb.addItem(si);
					// For each option, a stored value equal to it selects that index and marks the
					// row changed. The break leaves only the inner loop.
					for (obj4_unidata ux : this.t.data) 
					{
						if (ux.getAttribute_name().equals(x.getDbkey())) 
						{
							if (si.equals(ux.getAttribute_value())) 
							{
								c_ch = true;
								k=i;
								c_val = ux.getAttribute_value();
								break;
							}
						}
					}
				}
				// Without a stored match, the option equal to the default is selected, else index
				// 0. For example, options [A,B,C] with default "B" select index 1.
				if (!c_ch) 
				{
					lb.setStyleName("plainText eesDefault");
					for (int i=0; i < x.getType_select().length; i++) 
					{
						String si = x.getType_select()[i];
						if (si.equals(c_val)) 
						{
							k=i;
							break;
						}
					}
				} 
				else 
				{
					lb.setStyleName("plainText eesChanged");
				}
				lb.setSelectedIndex(k);
				grid.setWidget(j, 3, lb);
			}
			j++;
		}// for
		
		return grid;
	}

}
