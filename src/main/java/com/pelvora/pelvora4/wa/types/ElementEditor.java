/*
 * Wraps one type-specific editor, picked from a type string, in a dialog. The dialog has Apply, an
 * optional specific-properties button, Refresh, Close and help buttons around a scrolling editor
 * area. The caller constructs it with the type, then calls set with an element and an optional
 * view. set hands the element to the editor and centers the dialog. Button clicks are routed to
 * the editor, and Apply, when the editor reports success, pushes the editor's current unit back
 * into the view's table. Escape hides the dialog.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.wa.client.ElementsView;
import com.pelvora.pelvora4.wa.client.HelpButton;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;

public class ElementEditor extends PelvoraDialog{

	public ScrollPanel scroller;
	
	Button applyButton;
	Button refreshButton;
	Button cancelButton;
	Button specificButton;

	protected ElementsView elementsView;

	public String elementType;

	public ee eeditor;

	public ElementEditor(String et) {
		
		elementType = et;
		// Maps each known type string to its editor by exact, case-sensitive match; the rest of
		// the constructor reads the title, extra-button label and grid from the editor chosen
		// here.
		if (et.equals("acctunit")) 
			eeditor = new ee_acctunit();
		else if (et.equals("unitprofile")) 
			eeditor = new ee_unitprofile();
		else if (et.equals("account")) 
			eeditor = new ee_account();
		else if (et.equals("currency")) 
			eeditor = new ee_currency();
		else if (et.equals("contract")) 
			eeditor = new ee_contract();
		else if (et.equals("cgroup")) 
			eeditor = new ee_cgroup();
		else if (et.equals("service")) 
			eeditor = new ee_service();
		else if (et.equals("tariff")) 
			eeditor = new ee_tariff();
		else if (et.equals("sysuser")) 
			eeditor = new ee_sysuser();
		else if (et.equals("discovery")) 
			eeditor = new ee_discovery();
		else if (et.equals("holiday")) 
			eeditor = new ee_holiday();
		else if (et.equals("snmpdevice")) 
			eeditor = new ee_snmpdevice();
		else if (et.equals("subnet")) 
			eeditor = new ee_subnet();
		else if (et.equals("nas")) 
			eeditor = new ee_as();
		else if (et.equals("dhcppool")) 
			eeditor = new ee_dhcppool();
		else if (et.equals("extfile")) 
		eeditor = new ee_extfile();
		
		
		setText(eeditor.getTitle());
		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		hPanel.setSpacing(5);
        applyButton = createButton(Resources.MSG.apply());
        hPanel.add(applyButton);
		// The extra button exists only when the editor supplies a label; when the label is null,
		// specificButton stays null and none of the specificButton branches in onClick can match a
		// clicked button.
		String mpl = eeditor.getMorePropertiesLabel();
        if(mpl!=null){
			specificButton = createButton(mpl);
			hPanel.add(specificButton);
		}       
        refreshButton = createButton(Resources.MSG.refresh());
		hPanel.add(refreshButton);	
        cancelButton = createButton(Resources.MSG.close());
		hPanel.add(cancelButton);
		
		// Help is keyed on the same type string used to choose the editor.
		HelpButton helpButton = new HelpButton(elementType);
		hPanel.add(helpButton);

		main.add(hPanel, DockPanel.SOUTH);
		
		scroller = new ScrollPanel(eeditor.g);
		// Fixed 450 by 400 pixel viewport; larger editor content scrolls inside it.
		scroller.setSize("450px", "400px");
        main.add(scroller, DockPanel.CENTER);
        
        add(main);
	}

	public void onClick(ClickEvent event) {
		// Buttons are told apart by identity against the stored fields, so every button created
		// here must be kept in a field to be handled.
		Button b = (Button)event.getSource();
		if(b == cancelButton) hide();
		else if(b == refreshButton) eeditor.refresh();
		else if(b == applyButton){
			// The table is updated only when apply returns true and a view was passed to set; with
			// a null view only the editor itself is updated.
			if(eeditor.apply())
				if(elementsView!=null) elementsView.updateTable(eeditor.getCurrentUnit(), eeditor.getUpdateHandler());
		}
		else if(b == specificButton && eeditor instanceof ee_tariff){
			// Tariff, SNMP device and service editors all open their extra properties through
			// spec_prop; other editor types reach the contract branch or do nothing.
			eeditor.spec_prop();
		}
		else if(b == specificButton && eeditor instanceof ee_snmpdevice){
			eeditor.spec_prop();
		}
		else if(b == specificButton && eeditor instanceof ee_service){
			eeditor.spec_prop();
		}
        else if (b == specificButton && eeditor instanceof ee_contract) {
            // For contracts the dialog is hidden and the main panel switches to a customer panel;
            // the back handler restores the elements view and re-shows this same dialog instance,
            // so its editor state survives the round trip.
            ClickHandler backHandler = new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    Webadmin.getInstance().setInnerPanel(elementsView);
                    ElementEditor.this.show();
                }
            };
            hide();
            Webadmin.getInstance().setInnerPanel(new CustomerPanel(Webadmin.getInstance(),
                    ((ee_contract) eeditor).current_contract, backHandler));
        }
	}

	public void set(obj4 t, ElementsView elementsTable){
		// Must be called after construction to load an element; the view is kept for later Apply
		// clicks, and passing null turns off table updates.
		elementsView = elementsTable;
		eeditor.run(t);	
		center();
	}

	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		// Escape hides the dialog, and the event is still passed on to the superclass afterwards.
		if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE)
			hide();		
		super.onPreviewNativeEvent(event);
	}

   public void setTableViewColumns(Grid grid){
	   eeditor.setTableViewColumns(grid,false);
   }
   public int tableViewColumns(){
	   return eeditor.tableViewColumns();
   }
   public void setEditable(boolean b){
	   // Only Apply is toggled; Refresh, Close and the specific button stay usable.
	   applyButton.setEnabled(b);
   }
}
