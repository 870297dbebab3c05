/*
 * Shows a table of server elements of one type, 15 rows per page, and lets the user pick one by
 * clicking a row. The constructor chooses the row renderer eeditor from the type string, builds
 * the grid and navigation bars, and requests the first page. Every server reply reaches
 * fillWithResult through the shared callback field. fillWithResult refreshes the grid, the vector
 * of row objects and the page counters that the arrow buttons use. A row click stores the object
 * in selected and hides the dialog. onClose then passes that choice, or null, to the owning
 * LookupPanel or else to the ResultHandler.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Vector;

public class LookupDialog extends PelvoraDialog implements CloseHandler<PopupPanel> {
    /**
     * Receives the clicked object, or null when the dialog closes without a selection; it is
     * called only when no LookupPanel owns the dialog.
     */
    public interface ResultHandler {
        public void handle(obj4 selected);
    };

    private String type;
    /**
     * Set from the type string in the constructor; createTableView and fillWithResult call it, so
     * the type must be one of the names listed there.
     */
    public ee eeditor;
    /**
     * Objects of the current page in row order; grid row i shows vector element i-1 because row 0
     * is the header.
     */
    public Vector<obj4> vector;
    public Grid table;
    private InlineLabel page_x_of_y;
    private PushButton scr_beg, scr_left, scr_right, scr_end;
    private Button newButton, searchButton, cancelButton;
    private TextBox navSearchQuery;
    /**
     * Shared by loadRecords and search, so it must be assigned before the first loadRecords call.
     */
    private AsyncCallback<dataset> callback;
    private obj4 selected;
    private LookupPanel lookupPanel;
    private ResultHandler rh;
    /**
     * page and countPage are 1-based and recomputed in fillWithResult; a contractId above 0
     * narrows lookups for some types in loadRecords.
     */
    private int countPage, // celkový počet stránek
            page, // číslo aktuální stránky
            contractId;
    private String query;

    public LookupDialog(ResultHandler resultHandler, String elementName) {
        this(resultHandler, elementName, "");
    }

    /**
     * Passes a null panel so onClose falls through to rh. rh is assigned after the chained
     * constructor has already sent the first request; it is read only in onClose.
     */
    public LookupDialog(ResultHandler resultHandler, String elementName,
            String query) {
        this(null, elementName, 0, query);
        rh = resultHandler;
    }

    public LookupDialog(LookupPanel lp, String et, int contractId) {
        this(lp, et, contractId, "");
    }

    public LookupDialog(LookupPanel lp, String et, int contractId, String query) {
        // Constructor chain target: wires the close handler, picks the renderer, builds the layout
        // and requests records 1 to 15.
        lookupPanel = lp;
        addCloseHandler(this);
        type = et;

        this.query = query;
        this.contractId = contractId;
        setText(Resources.MSG.lookup_element() + " " + et);
        setSize("500px", "500px");

        // The type must be one of these names, because createTableView below calls eeditor.
        if (et.equals("acctunit"))
            eeditor = new ee_acctunit();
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
        else if (et.equals("unitprofile"))
            eeditor = new ee_unitprofile();
        else if (et.equals("subnet"))
            eeditor = new ee_subnet();

        HorizontalPanel sPan = new HorizontalPanel();
        sPan.setSpacing(0);
        navSearchQuery = new TextBox();
        // The search box and button start hidden; Enter in the box runs search.
        navSearchQuery.setVisible(false);
        navSearchQuery.setWidth("100px");
        navSearchQuery.setStyleName("navSearchQuery");
        sPan.add(navSearchQuery);
        navSearchQuery.addKeyPressHandler(new KeyPressHandler() {
            public void onKeyPress(KeyPressEvent event) {
                if(event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER)
                	search();
            }
        });

        searchButton = createButton(Resources.MSG.search());
        sPan.add(searchButton);
        searchButton.setVisible(false);

        DockPanel tNav = new DockPanel();
        tNav.setSpacing(10);
        newButton = createButton(Resources.MSG.newer());
        newButton.setEnabled(false);
        tNav.add(newButton, DockPanel.WEST);
        tNav.add(sPan, DockPanel.CENTER);
        cancelButton = createButton(Resources.MSG.cancel());
        tNav.add(cancelButton, DockPanel.EAST);

        this.vector = new Vector<obj4>();
        // Must follow the renderer choice above. The 15 rows match getRowsInPage and the padding
        // loop in fillWithResult.
        table = createTableView(15);
        // Grid clicks reach the Grid branch of onClick, where the row is turned into a selection.
        table.addClickHandler(this);

        HorizontalPanel eNav = new HorizontalPanel();
        eNav.setSpacing(10);
        scr_beg = new PushButton(new Image("/images/left_nav.gif"));
        scr_beg.addClickHandler(this);
        eNav.add(scr_beg);
        scr_left = new PushButton(new Image("/images/backward_nav.gif"));
        scr_left.addClickHandler(this);
        eNav.add(scr_left);

        page_x_of_y = new InlineLabel(Resources.MSG.lookupdlg_page(1, 1));
        page_x_of_y.setWidth("200px");
        page_x_of_y.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        page_x_of_y.setStyleName("plainText");
        eNav.add(page_x_of_y);
        scr_right = new PushButton(new Image("/images/forward_nav.gif"));
        scr_right.addClickHandler(this);
        eNav.add(scr_right);
        scr_end = new PushButton(new Image("/images/right_nav.gif"));
        scr_end.addClickHandler(this);
        eNav.add(scr_end);

        DockPanel dp = new DockPanel();
        dp.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
        dp.add(tNav, DockPanel.NORTH);
        ScrollPanel scroller = new ScrollPanel(table);
        scroller.setSize("500px", "490px");
        dp.add(scroller, DockPanel.CENTER);

        dp.add(eNav, DockPanel.SOUTH);

        add(dp);

        // Assigned before loadRecords(1), which passes this field to the service.
        callback = new AsyncCallback<dataset>() {
            @Override
            public void onFailure(Throwable caught) {
                new WebadminExceptionHandler(caught);
            }

            @Override
            public void onSuccess(dataset result) {
                fillWithResult(result);
            }
        };
        loadRecords(1);
        center();
    }

    /**
     * Replaces callback with one of the same behaviour and asks for records 1 to 15 matching the
     * typed text. It always uses getElementCollection, regardless of contractId and the query
     * field.
     */
    protected void search() {

        callback = new AsyncCallback<dataset>() {
            @Override
            public void onFailure(Throwable caught) {
                new WebadminExceptionHandler(caught);
            }

            @Override
            public void onSuccess(dataset result) {
                fillWithResult(result);
            }
        };
        String query = navSearchQuery.getText();
        Webadmin.getInstance().n4Svc.getElementCollection(query, 1,
                15, type, callback);

    }

    @Override
    protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        // Escape hides the dialog, which runs onClose with whatever is in selected, normally null.
        if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE)
            hide();
        super.onPreviewNativeEvent(event);
    }

    /**
     * Adds one row for the header and one column for ID. With rows 15 and 3 view columns the grid
     * is 16 by 4; eeditor fills the remaining header cells.
     */
    public Grid createTableView(int rows) {
        Grid grid = new Grid(rows + 1, eeditor.tableViewColumns() + 1);
        grid.setBorderWidth(1);
        grid.setWidget(0, 0, new com.google.gwt.user.client.ui.HTML(
                "<b>ID</b>"));

        eeditor.setTableViewColumns(grid, true);
        grid.setWidth("100%");
        grid.getCellFormatter().setWidth(0, 0, "60px");
        grid.getRowFormatter().addStyleName(0, "elementTable_H");
        grid.addStyleName("elementTable_A");
        grid.setCellPadding(3);
        grid.setCellSpacing(0);

        return grid;
    }

    public void fillWithResult(dataset result) {
        // The reply gives a range and a total; the grid rows and vector are rebuilt from its
        // elements.
        int t = result.elements.size();

        System.err.println("ma=" + result.min_index_range + ", mi="
                + result.max_index_range + ", le=" + result.elements.size());

        vector.removeAllElements();
        // A max_index_range of 0 clears the vector and returns without touching the grid or page
        // label, so every row click is then ignored.
        if (result.max_index_range == 0)
            return;
        for (int i = 0; i < t; i++) {
            obj4 c = result.elements.elementAt(i);
            eeditor.fillTableRow(c, table, i, true);
            vector.add(c);
        }
        // Padding rows have no vector entry, so onClick ignores them through its size check.
        for (int i = t; i < 15; i++)
            // = non-selectable rows
            eeditor.fillDummyTableRow(table, i, true);

        // With 31 total elements, countPage is ceil(31/15) = 3; a range starting at 16 gives page
        // ceil(16/15) = 2.
        countPage = (int) Math.ceil(result.total_elements
                / (double) getRowsInPage());
        page = (int) Math.ceil(result.min_index_range
                / (double) getRowsInPage());

        // On page 1 the back buttons are disabled; on the last page the forward buttons are
        // disabled.
        scr_beg.setEnabled(page > 1);
        scr_left.setEnabled(page > 1);
        scr_right.setEnabled(page < countPage);
        scr_end.setEnabled(page < countPage);
        page_x_of_y.setText(Resources.MSG.lookupdlg_page(page, countPage));
    }

    @Override
    public void onClick(ClickEvent event) {
        if (event.getSource() == cancelButton)
            hide();
        else if (event.getSource() == searchButton)
            search();
        else if (event.getSource() instanceof Grid) {
            HTMLTable.Cell c = table.getCellForEvent(event);

            int i = c.getRowIndex();
            int j = c.getCellIndex();

            // Clicks on the header row or the ID column select nothing.
            if (i == 0 || j == 0)
                return;
            // Rows past the loaded objects are padding rows and are ignored.
            if (vector.size() < i)
                return;

            // Grid row i maps to vector index i-1; hiding triggers onClose, which delivers this
            // object.
            selected = vector.elementAt(i - 1);
            hide(); // close this dialog
        } else if (event.getSource() instanceof PushButton) {
            // movement through page
            int range_beg = 0;
            PushButton clicked_button = (PushButton) event.getSource();
            // With 15 rows, countPage 3 and page 2: first gives 1, end gives 15*2+1 = 31, left
            // gives 15*0+1 = 1, and right gives 15*2+1 = 31.
            if (clicked_button == scr_beg) { // -|<
                range_beg = 1;
            } else if (clicked_button == scr_end) { // >|-
                range_beg = getRowsInPage() * (countPage - 1) + 1;
            } else if (clicked_button == scr_left) { // <--
                range_beg = getRowsInPage() * (page - 2) + 1;
            } else if (clicked_button == scr_right) { // -->
                range_beg = getRowsInPage() * (page) + 1;
            }

            // range_beg stays 0 for any other button, and then nothing is loaded.
            if (range_beg > 0)
                loadRecords(range_beg);

        }
    }

    /**
     * Load records according to range from server using asynchronous call.
     * 
     * @param range_beg
     *            - first record for displaying
     */
    protected void loadRecords(int range_beg) {
        // Account, acctunit and service lookups bound to a contract use the contract-scoped call.
        // The range end is inclusive, e.g. a start of 16 requests records 16 to 30.
        if (contractId > 0
                && (type.equals("account") || type.equals("acctunit") || type
                        .equals("service"))) {
            Webadmin.getInstance().n4Svc.getContractElements(query, contractId,
                    range_beg, range_beg + getRowsInPage() - 1, type, callback);
        } else
            Webadmin.getInstance().n4Svc.getElementCollection(query, range_beg,
                    range_beg + getRowsInPage() - 1, type, callback);

    }

    /**
     * Default rows in page.
     * 
     * @return number of rows in one page
     */
    protected int getRowsInPage() {
        // The grid size and the padding loop use the literal 15, so changing this value alone
        // changes paging but not the table height.
        return 15;
    }

    public obj4 getSelected() {
        return selected;
    }

    @Override
    public void onClose(CloseEvent<PopupPanel> event) {
        // A panel owner takes precedence over rh. With nothing selected it receives (0, null),
        // which resets its id to 0 but leaves its text unchanged and fires no change listener.
        if (lookupPanel != null) {
            if (selected == null)
                lookupPanel.assignSelectedObject(0, null);
            else
                lookupPanel.assignSelectedObject(selected.getId(),
                        selected.getHr());
        } else if (rh != null)
            rh.handle(selected);
    }
}
