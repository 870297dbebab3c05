/*
 * Shows one page of alarm and event records in a grid with first, previous, next and last
 * navigation and a total count. Every page load goes through loadRecords, which sends an
 * "offset;rows[;where]" query and the view's kind to the service. A single shared callback then
 * hands the elements to the subclass's updateTable and recomputes the page controls from the
 * returned total and range start. Clicking a data row opens the subclass editor for that row.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Vector;

public abstract class AbstractView extends BaseView implements ClickHandler {
    private static final int ROWS_IN_PAGE = 20; // default number of rows per page

    
    /**
     * One callback serves every request, so each response simply replaces the table and the
     * navigation state.
     */
    private AsyncCallback<dataset> callback;
    protected Grid grid;
    private InlineLabel page_x_of_y;
    private PushButton scr_beg; 
    private PushButton scr_left; 
    private PushButton scr_right; 
    private PushButton scr_end; 
    /**
     * Current page and page count are 1-based; only updateNavControl refreshes them, and onClick
     * reads them to compute the next offset.
     */
    private int countPage=1;
    int page=1;
    private Label totalLabel;
    private int kind;
	
	protected abstract void showEditor(int row);

	protected Widget createControlPanel() {
		return null;
	}
	
	protected int getRowsInPage(){
		return ROWS_IN_PAGE;
	}
	
	/**
	 * Subclass overrides of createGrid, createControlPanel and getRowsInPage run here, before the
	 * subclass's own field initializers, and the first page is requested at once from offset 1.
	 */
	public AbstractView(int kind) {
		this.kind = kind;
		callback = new AsyncCallback<dataset>(){
			public void onFailure(Throwable caught) {
				hideWait();
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(dataset result) {
				hideWait();
				// A null result hides the wait indicator but leaves the table and navigation as
				// they were.
				if (result != null){
					updateTable(result.elements);
					updateNavControl(result);
				}
			}
		};
		grid = createGrid();
		grid.addClickHandler(this);
        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(3);
        
        Widget controlPanel = createControlPanel();
        if (controlPanel != null)vp.add(controlPanel);
        
        vp.add(grid);
        vp.add(createNavPanel());
        vp.setWidth("100%");
        initWidget(vp);
        createWaitWidget();
        loadRecords(1);
	}

	protected HorizontalPanel createNavPanel() {
		HorizontalPanel  navPanel = new HorizontalPanel();
        navPanel.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
        navPanel.setSpacing(10);

        scr_beg = new PushButton(new Image("/images/left_nav.gif"));
        scr_beg.setStyleName("navSmallButton");
        scr_beg.addClickHandler(this);
        navPanel.add(scr_beg);
        
        scr_left = new PushButton(new Image("/images/backward_nav.gif"));
        scr_left.setStyleName("navSmallButton");
        scr_left.addClickHandler(this);
        navPanel.add(scr_left);
        
        page_x_of_y = new InlineLabel(Resources.MSG.elementtable_page(1, 1));  
        page_x_of_y.setStyleName("plainText");
        page_x_of_y.setWidth("200px");
        page_x_of_y.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        navPanel.add(page_x_of_y);

        scr_right = new PushButton(new Image("/images/forward_nav.gif"));
        scr_right.setStyleName("navSmallButton");
        scr_right.addClickHandler(this);
        navPanel.add(scr_right);

        scr_end = new PushButton(new Image("/images/right_nav.gif"));
        scr_end.setStyleName("navSmallButton");
        scr_end.addClickHandler(this);
        navPanel.add(scr_end);
        
        navPanel.add(createLabel(Resources.MSG.events_total()));
        totalLabel = createLabel("");
        navPanel.add(totalLabel);
		return navPanel;
	}

	protected void updateNavControl(dataset result) {
		// Example with 20 rows per page: a total of 45 gives 3 pages, and a range starting at 21
		// gives page 2, which enables all four buttons.
		countPage = (int) Math.ceil(((double)result.total_elements)/getRowsInPage());
		page = (int) Math.ceil(((double)result.min_index_range)/getRowsInPage());
		page_x_of_y.setText(Resources.MSG.elementtable_page(page, countPage));
		scr_beg.setEnabled(page > 1);
		scr_left.setEnabled(page > 1);
		scr_right.setEnabled(page < countPage);
		scr_end.setEnabled(page < countPage);
		totalLabel.setText(""+result.total_elements);
	}

	public void onClick(ClickEvent event) {
		if (event.getSource() == grid) {
			final HTMLTable.Cell cell = grid.getCellForEvent(event);
			if (cell != null) {
				int row = cell.getRowIndex();
				if (row > 0)showEditor(row-1); // row 0 is the header
			}
		} else if(event.getSource() instanceof PushButton){
			PushButton clicked_button = (PushButton)event.getSource();

			// Offsets are 1-based record indices. With 20 rows on page 2 of 3, previous gives 1,
			// next gives 41 and last gives 41. A non-positive result, such as previous from page 1
			// (-19), is ignored.
			int range_beg = 0;
			if (clicked_button == scr_beg){
				range_beg = 1;
			}else if (clicked_button == scr_end){
				range_beg = getRowsInPage()*(countPage-1)+1;
			}else if (clicked_button == scr_left){
				range_beg = getRowsInPage() * (page-2)+1;
			}else if (clicked_button == scr_right){
				range_beg = getRowsInPage() * page+1;
			}
			if (range_beg > 0){
				loadRecords(range_beg);
			}
		}
	}

	protected abstract void updateTable(Vector<? extends obj4> elements);

	protected void loadRecords(int offset) {
		loadRecords(offset, null);
	}
	
	protected void loadRecords(int offset, String where) {
		showWait();
		// Offset 21 gives "21;20", and a filter, when given, is appended after a further
		// semicolon.
		String query = offset+";"+getRowsInPage();
		if (where != null)query = query+";"+where;
		Webadmin.getInstance().n4Svc.getAlarmsAndEvents(kind, query, callback);
	}

	protected abstract Grid createGrid();
}
