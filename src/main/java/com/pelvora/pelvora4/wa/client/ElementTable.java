/*
 * Shows one page of obj4 elements in a Grid with a selection checkbox column, an ID column and
 * columns defined by the editor. Page buttons request a new index range through
 * wa.N4RunElementCollection, and fillWithResult redraws the grid from the returned dataset and
 * keeps it in prev_result. vector holds the shown elements in row order, so grid row r+1 shows
 * vector element r, which every click, edit and delete path relies on. Edits pass through
 * updateTable to wa.N4UpdateElement, and deletion collects the checked rows and reloads the first
 * page once the server confirms.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.wa.types.ElementEditor;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Vector;

public class ElementTable extends ElementsView implements ClickHandler {

	/**
	 * The elements of the current page only, in display order; index r belongs to grid row r+1.
	 */
	public Vector<obj4>	vector; 
	
	public Grid  		table;
	
	private ElementEditor 		editor;
	private InlineLabel	  		page_x_of_y;
	private PushButton			scr_beg,
								scr_left,
								scr_right,
								scr_end;
	
      
	
	private Webadmin wa;
	
	/**
	 * Last dataset shown; null until the first result, which blocks paging until then.
	 */
	private dataset    prev_result;
	
	private String elementType;
	
    private Button 	addButton;
    private Button  delButton;
    private Button  editButton;
	private Label totalLabel;
	/**
	 * page and countPage are 1-based page numbers derived in fillWithResult; countPage is 0 for an
	 * empty result.
	 */
	private int page;
	private int countPage;
	
	public ElementTable(Webadmin webadmin, ElementEditor e)
	{
		// editor has to be set before createTableView, which asks it for its column count and
		// headers.
		editor = e; 

		wa = webadmin;
		
		prev_result = null;
		
		vector = new Vector<obj4>();
		
		table = createTableView(Webadmin.MAX_ELEMENTS_PER_TABLE);
		table.addClickHandler(this); 
		
		HorizontalPanel eNav = new HorizontalPanel();
		eNav.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
		eNav.setSpacing(10);

		scr_beg = new PushButton(new Image("/images/left_nav.gif"));
		scr_beg.addClickHandler(this);
		eNav.add(scr_beg);
		
		scr_left = new PushButton(new Image("/images/backward_nav.gif"));
		scr_left.addClickHandler(this);
		eNav.add(scr_left);
		
		page_x_of_y =  new InlineLabel(Resources.MSG.elementtable_page(1, 1));
		page_x_of_y.setWidth("200px");
		page_x_of_y.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		page_x_of_y.setStyleName("plainText");
		eNav.add(page_x_of_y);
		
		scr_right = new PushButton(new Image("/images/forward_nav.gif"));
		scr_right.addClickHandler(this);
		eNav.add(scr_right);
		
		scr_end = new PushButton(new Image("/images/right_nav.gif"));
		scr_end.addClickHandler(this);
		eNav.add(scr_end);
		eNav.add(createLabel(Resources.MSG.events_total()));
		totalLabel = createLabel("");
		eNav.add(totalLabel);

		HorizontalPanel helpPanel = new HorizontalPanel();
		helpPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
		helpPanel.add(createHelpButton(editor.elementType));
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setWidth("100%");
		hp.add(eNav);
		hp.add(helpPanel);
		
		// Account units and accounts can be edited but not added or deleted.
		boolean editable = !"acctunit".equals(editor.elementType) && !"account".equals(editor.elementType);
		// The three action buttons are not placed in this panel; initControls adds them to a panel
		// supplied by the caller.
		addButton = createButton(Resources.MSG.add());
		addButton.setEnabled(editable);
		editButton = createButton(Resources.MSG.edit());
		delButton = createButton(Resources.MSG.delete());
		delButton.setEnabled(editable);
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(3);
		vp.add(table);
		vp.add(hp);
		vp.setWidth("100%");
		
		checkRole(RoleModel.Role.SystemAdmin);
		initWidget(vp);
		
	}
	
	public void onClick(ClickEvent event) {
		if (event.getSource() == addButton) {
			// The currency check counts the elements on the shown page.
			if (elementType.equals("currency"))
				if (vector.size() >= 1) {
					Window.alert(Resources.MSG.only_one_currency());
					return;
				}
			obj4 x = editor.eeditor.newUnit();
			editor.set(x, this);
		} else if (event.getSource() == editButton) {
			editChecked();
		} else if (event.getSource() == delButton) {
			delete();
		} else 
		if (event.getSource() instanceof Grid) {
			HTMLTable.Cell c = table.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			// Clicks on the header row or on the checkbox column do not open the editor.
			if ((i == 0) || (j == 0))
				return;
			// Rows past the page's element count are blank and are ignored.
			if (vector.size() < i)
				return;
			obj4 element = vector.elementAt(i-1);
			editor.set(element, this);
		} else
		if (event.getSource() instanceof PushButton) 
		{
			PushButton clicked_button = (PushButton) event.getSource();
			if (prev_result == null) return;
			int range_beg = 0;
			int range_end = 0;
			
			if (clicked_button == scr_beg)
			{
				range_beg = 1;
				range_end = Webadmin.MAX_ELEMENTS_PER_TABLE;
			} else 
			if (clicked_button == scr_end)
			{
				// Paging example with MAX_ELEMENTS_PER_TABLE at 20 and 45 elements: countPage is
				// 3, so the end button asks for 41 to 45; left from page 3 asks for 21 to 40;
				// right from page 2 asks for 41 to 60.
				range_beg = Webadmin.MAX_ELEMENTS_PER_TABLE*(countPage-1)+1;
				range_end = prev_result.total_elements;
			} else 
			if (clicked_button == scr_left)
			{
				range_beg = Webadmin.MAX_ELEMENTS_PER_TABLE*(page-2)+1;
				range_end = range_beg + Webadmin.MAX_ELEMENTS_PER_TABLE - 1;
			} else 
			if (clicked_button == scr_right)
			{
				range_beg = Webadmin.MAX_ELEMENTS_PER_TABLE*(page)+1;
				range_end = range_beg + Webadmin.MAX_ELEMENTS_PER_TABLE - 1;
			}
			 
			
			// A zero bound comes from a PushButton that is none of the four, or from the end
			// button when there are no elements, and sends no request.
			if (range_beg == 0 || range_end == 0)
				return;
			
			((CheckBox)table.getWidget(0, 0)).setValue(false);
			// The toggle-all box is cleared because the new page arrives with fresh rows.
			wa.N4RunElementCollection("", range_beg, range_end,prev_result.type);
		}
	}
	
	public void updateTable(obj4 changed,UpdateHandler handler)
	{
		// Looks for the changed element on the shown page; with duplicate ids the last match is
		// used.
		obj4 shown = null;
		int i = 0, j = 0;
		for (obj4 a: vector) {
			if (a.getId() == changed.getId()) {
				shown = a;
				j = i;
			}
			i++;
		}
		if (shown != null) {
			// The row is redrawn from the changed copy before the server is called; the entry in
			// vector is not replaced.
			editor.eeditor.fillTableRow(changed,table,j,false);
			table.getRowFormatter().setVisible(j,false);
			table.getRowFormatter().setVisible(j,true);
			wa.N4UpdateElement(changed,handler);
		} else
		if (changed.getId() == -1) {
			wa.N4UpdateElement(changed,handler);
		}
		
	}
	
	public void updateTableAfterExec(obj4 changed)
	{
		// An element already on the page needs no redraw.
		for (obj4 a: vector) 
		{
			if (a.getId() == changed.getId()) 
			{
				return;
			}
		}
		// Otherwise a dataset is built from prev_result and the changed element, drawn, and shown
		// in the editor if the editor is open.
		dataset x = new dataset(prev_result,changed);
		fillWithResult(x);
		if ((editor != null) && editor.isVisible())
				editor.eeditor.run(changed);
	}
	
	public void fillWithResult(dataset result)
	{
		// E.g. min_index_range 41 with 20 per page gives ceil(2.05) = 3, and 45 total elements
		// give countPage 3.
		page = (int) Math.ceil(((double)result.min_index_range)/((double) Webadmin.MAX_ELEMENTS_PER_TABLE));
		countPage = (int) Math.ceil(((double)result.total_elements)/((double) Webadmin.MAX_ELEMENTS_PER_TABLE));
		elementType = result.type;
		int t = result.elements.size();
		System.err.println("dataset min_id=" +result.min_index_range+", max_id="+result.max_index_range+", length="+result.elements.size());
		// Kept for the page buttons, which read its total and type, and for updateTableAfterExec.
		prev_result = result;
		vector.removeAllElements();

		for (int i=0;i<t;i++)
		{ 
			obj4 c = result.elements.elementAt(i);
			editor.eeditor.fillTableRow(c,table,i,false);
			vector.add(c);
		} 
		// Rows left over on a short page (all of them for an empty result) are blanked. Grid row
		// r+1 shows element r.
		for (int r = t; r<Webadmin.MAX_ELEMENTS_PER_TABLE;r++)
		{
			for (int c = 0; c<table.getCellCount(r+1);c++)
			{
				table.setWidget(r+1,c, new HTML("&nbsp;"));
			}
		}
			
		page_x_of_y.setText(Resources.MSG.elementtable_page(page, countPage));
		totalLabel.setText("" + result.total_elements);
		updateButtons();
	}
	
	private void updateButtons()  {
		// On the first page the back buttons are off, on the last page the forward ones; with no
		// elements page and countPage are both 0 and all four are off.
		scr_beg.setEnabled(page > 1);
		scr_left.setEnabled(page > 1);
		scr_right.setEnabled(page < countPage);
		scr_end.setEnabled(page < countPage);
	}
	
	public Grid createTableView(int rows)
	{
	    int extraColumns = editor.tableViewColumns();
	    // One header row plus one row per element, and two fixed columns, checkbox and ID, ahead
	    // of the editor's columns.
	    Grid grid = new Grid(rows + 1, 2 + extraColumns); // 0'th column contains the selector
	    
	    // Add the "toggle all" to the 0'th cell 
	    CheckBox toggleAllCheckBox = new CheckBox(); 
	    toggleAllCheckBox.addClickHandler(new ClickHandler()
	    {
	        public void onClick(ClickEvent e)
	        {
	            CheckBox c = (CheckBox)e.getSource();
	            // The checkbox sits directly in the grid cell, so its parent is the grid itself.
	            Grid grid = (Grid)c.getParent();
	            int rows = grid.getRowCount();
	            boolean currentStatus = c.getValue();
	            // Rows without a CheckBox in column 0 are skipped.
	            for(int i = 1; i < rows; i++)
	            {
	                Widget w = grid.getWidget(i, 0);
	                if (w instanceof CheckBox)
	                    ((CheckBox)w).setValue(currentStatus);
	            }
	        }
	    });
	    grid.setWidget(0, 0, toggleAllCheckBox); 
	    

	    grid.setWidget(0, 1, createHLabel("ID"));
	    grid.getRowFormatter().addStyleName(0, "elementTable_H");
	    grid.addStyleName("elementTable_A");
	    
	    // Now continue with the rest
	    editor.setTableViewColumns(grid);
	    
	    // Formatting
	    grid.setWidth("100%");
	    grid.setCellPadding(3);
	    grid.setCellSpacing(0);
	    grid.setBorderWidth(1);
	    
	    HTMLTable.ColumnFormatter colFormatter = grid.getColumnFormatter();
	    colFormatter.setWidth(0, "30px");
	    colFormatter.setWidth(1, "60px");
	    return grid;
	}
	
	/**
	 * Opens only the first checked row from the top; blanked rows have an HTML widget in column 0
	 * and are skipped by the instanceof check.
	 */
	public void editChecked()
	{
		    for(int i = 1; i < table.getRowCount(); i++)
		    {
		        Widget w = table.getWidget(i, 0);
		        CheckBox cc = (w instanceof CheckBox) ? (CheckBox)w : null;
		        if(cc != null && cc.getValue() == true)
		        {
		            obj4 element = vector.elementAt(i-1);
					editor.set(element,this);
		            break;
		        }
		    }
	}
	
    public void initControls(Panel hp) {
        hp.add(addButton);
        hp.add(editButton);
        hp.add(delButton);
	}
    
    /**
     * Turns off editing, adding and deleting; the edit button stays enabled, so a row can still be
     * opened in the non-editable editor.
     */
    protected void roleFailure() {
		editor.setEditable(false);
		addButton.setEnabled(false);
		delButton.setEnabled(false);
	}

	/**
	 * Refused in the demo version. Checked rows are gathered in page order; a single locked tariff
	 * among them cancels the whole deletion before anything is confirmed.
	 */
	public void delete()
	{
		if (wa.isDemoVersion())
		{
			Window.alert(Resources.MSG.webadmin_delNotSupported());
			return;
		}
		    Grid g = table;
			Vector<obj4> to_delete = new Vector<obj4>();
	        for(int i = 1; i < g.getRowCount(); i++)
	        {
	        	Widget w = g.getWidget(i, 0);
	        	if (w instanceof CheckBox) {
	        		CheckBox cc = (CheckBox) w;
					if (cc != null && cc.getValue() == true) {
						obj4 obj = vector.elementAt(i - 1);
						if (obj instanceof obj4_tariff) {
							if (((obj4_tariff) obj).getLocked()) {
								Window.alert(Resources.MSG.tariffUsed());
								return;
							}
						}
						to_delete.add(obj);
					}
	        	}
	        }
	        int size  = to_delete.size();
	        if (size > 0)
	        {
				// The confirmation text is webadmin_del1 followed by the singular message or by
				// the plural one with the count.
				String text = Resources.MSG.webadmin_del1();
				if (size == 1)
					text += Resources.MSG.webadmin_del2();
				else
					text += Resources.MSG.webadmin_del3(size);
	         if (Window.confirm(text))
	         {
	        	 AsyncCallback<String> callback = new AsyncCallback<String>() {

					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					public void onSuccess(String result) {
						// After a successful delete the first page of the same element type is
						// reloaded, whatever page was showing.
						wa.N4RunElementCollection("", 1, Webadmin.MAX_ELEMENTS_PER_TABLE,elementType);
					}

	        	 };
	        	 // The toggle-all box is cleared right after sending, without waiting for the
	        	 // reply.
	        	 wa.n4Svc.deleteElements(to_delete, elementType, callback);
					((CheckBox)table.getWidget(0,0)).setValue(false);	// Uncheck the "toggle all" box
	         }
	    }
	}


}
