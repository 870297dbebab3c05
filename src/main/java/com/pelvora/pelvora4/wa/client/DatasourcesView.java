/*
 * Shows the data sources as a list of item panels under a create button, filled from one
 * asynchronous dsCommand "info" request sent by the constructor. A single shared callback handles
 * every reply. On "info" it splits the results into data source types, kept for the create dialog,
 * and per-source groups, each becoming a ds_item. After that it uses the first result's mod_key
 * and mod_name to update or remove one item. itemAction maps item actions to dialogs or to start,
 * stop and delete commands, recording each command in last_cmd before sending it.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.DS_Configuration;
import com.pelvora.pelvora4.wa.types.DS_New;
import com.pelvora.pelvora4.wa.types.DS_Status;
import com.pelvora.pelvora4.wa.types.ds_item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class DatasourcesView extends BaseView implements ClickHandler {

	public Grid table;
	private Webadmin wa;
	
	private Button top_pause_all,
 				   top_create_new;

	private Vector<ds_item> items;
	private Vector<obj4_unidata> ds_types;

	public	obj4_unidata			newly_created_ds = null;
	
	
	/**
	 * One callback serves every dsCommand sent from this view; replies are told apart by last_cmd
	 * and by the first result's mod_name.
	 */
	private AsyncCallback<Vector<obj4_unidata>> callback;
        /**
         * Only the constructor sets "info"; start, stop and delete overwrite it, so the rebuild
         * branch in onSuccess runs only while it still holds "info".
         */
        private String last_cmd = "";
		private VerticalPanel vp;

	/**
	 * Refers to this view; the anonymous callback hands it to each ds_item, because this inside
	 * the callback would be the callback itself.
	 */
	private DatasourcesView click_handler;
	private Image loadingImage;
	public DatasourcesView(Webadmin webadmin) {
		
		wa = webadmin;
		
		items = new Vector<ds_item>();
		ds_types = new Vector<obj4_unidata>();
		
		click_handler = this; 
		
		callback = new AsyncCallback<Vector<obj4_unidata>>() {
			public void onFailure(Throwable caught) { 
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(Vector<obj4_unidata> result) {
				// The rebuild first removes the old item panels and the loading image, then
				// regroups the fresh result from scratch.
				if (last_cmd.equals("info"))
				{
					for (ds_item i: items)
					{
						vp.remove(i.dp);
					}
					vp.remove(loadingImage);
					items.clear();
					ds_types.clear();
					HashMap<Integer, HashSet<obj4_unidata>> hm = new HashMap<Integer,HashSet<obj4_unidata>>();
					for (obj4_unidata u: result)
					{
						Integer k = Integer.valueOf(u.getMod_key());
						// A mod_key of -1 marks an entry kept in ds_types, the list given to
						// DS_New; other keys group entries, e.g. keys 3, 3, 5 give two items with
						// two and one entries. A key that does not parse makes Integer.valueOf
						// throw NumberFormatException.
						if (k == -1)
						{
							ds_types.add(u);
						} else
						{
							HashSet<obj4_unidata> m = hm.get(k);
							if (m == null)
							{
								m = new HashSet<obj4_unidata>();
								hm.put(k,m);
							} 
							m.add(u);
						}
					}
					for (Integer k: hm.keySet())
					{
						HashSet<obj4_unidata> hs = hm.get(k);
						items.add(new ds_item(click_handler,hs,k));
						for (ds_item i: items)
						{
							vp.add(i.dp);
						}
					}
				}
				// After any reply, including "info", the first result's mod_key picks the item to
				// update; firstElement throws NoSuchElementException on an empty result, and a key
				// matching no item ends the handler.
				obj4_unidata r = result.firstElement();
				int res_id = Integer.parseInt(r.getMod_key());
				
				ds_item curr_item = null;
				for (ds_item i: items)
				{
					// With duplicate ids the last matching item wins.
					if (i.getId() == res_id) curr_item = i;
				}
				if (curr_item == null) return;
				
				System.err.println("cmd="+last_cmd+", ret="+r);
				
				// For "startstop" the new operating status arrives in attribute_name; for "delete"
				// the item's panel and entry are dropped.
				if (r.getMod_name().equals("startstop"))
				{
					curr_item.setOpStatus(r.getAttribute_name());
					curr_item.adjust_buttons();
				} else
				if (r.getMod_name().equals("delete"))
				{
					vp.remove(curr_item.dp);
					items.remove(curr_item);
				} 
				
			}
		};
		
		vp = new VerticalPanel();
		vp.setSpacing(5);
				
		HorizontalPanel top_nav = new HorizontalPanel();
		top_nav.setSpacing(5);
			
		top_create_new  = createButton(Resources.MSG.datasource_add());
		top_nav.add(top_create_new);
		vp.add(top_nav);	
		// last_cmd has to be "info" before the request goes out so that its reply takes the
		// rebuild branch, which also removes the loading image added below.
		last_cmd = "info";	
		wa.n4Svc.dsCommand(last_cmd,-1,null,callback);
		loadingImage = new Image("/images/loading.gif");
		vp.add(loadingImage);
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.add(vp);
		VerticalPanel helpPanel = new VerticalPanel();
		helpPanel.setSpacing(5);
		helpPanel.add(createHelpButton("sources"));
		hp.add(helpPanel);
		
		initWidget(hp);
		
		
	}

	public void onClick(ClickEvent event) {
		if (event.getSource() instanceof Grid) {
			
		} else
		if (event.getSource() instanceof Button) 
		{
			Button clicked_button = (Button) event.getSource();
			
			if (clicked_button == top_pause_all)
			{
				if (Webadmin.getInstance().isDemoVersion())
				{
					Window.alert(Resources.MSG.changingNotSupported());
					return;
				}
				// Sends "pauseall" without touching last_cmd, so the reply is handled under
				// whatever command was recorded last.
				wa.n4Svc.dsCommand("pauseall",-1,null,callback);
			} else
			if (clicked_button == top_create_new)
			{
				new DS_New(ds_types);
			}
			 
		}
	}
	
	/**
	 * Status and configuration open dialogs; start, stop and delete are refused in the demo
	 * version, then record last_cmd and send dsCommand with the item id. Unknown action strings do
	 * nothing.
	 */
	public void itemAction (String action, int id)
	{
		if (action.equals("ds_status"))
		{
			new DS_Status(wa,id);
			return;
		}
		if (action.equals("ds_config"))
		{
			new DS_Configuration(wa,id);
			return;
		}
		if (action.equals("ds_start"))
		{
			if (Webadmin.getInstance().isDemoVersion())
			{
				Window.alert(Resources.MSG.changingNotSupported());
				return;
			}
			last_cmd = "start";
			wa.n4Svc.dsCommand(last_cmd,id,null,callback);
			return;
		}
		if (action.equals("ds_stop"))
		{
			if (Webadmin.getInstance().isDemoVersion())
			{
				Window.alert(Resources.MSG.changingNotSupported());
				return;
			}
			last_cmd = "stop";
			wa.n4Svc.dsCommand(last_cmd,id,null,callback);
			return;
		}
		if (action.equals("ds_delete"))
		{
			if (Webadmin.getInstance().isDemoVersion())
			{
				Window.alert(Resources.MSG.changingNotSupported());
				return;
			}
			// If the user cancels, nothing is sent and last_cmd stays as it was.
			if (Window.confirm(Resources.MSG.datasource_delete()))
			{
				last_cmd = "delete";
				wa.n4Svc.dsCommand(last_cmd, id, null, callback);
			}	
			return;
		}
	}
	
}
