/*
 * Shows saved report files in a grid with a selection checkbox per row, opens a file in a new
 * browser window when a non-checkbox cell of a data row is clicked, and deletes the checked files
 * through the report service. createGrid stores the list and builds the grid that onClick and
 * delete both read back by row index. After a successful delete the view asks Webadmin to reload
 * completed reports rather than editing the grid itself. The delete button is disabled when the
 * SystemAdmin role check fails.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.SavedReport;

import java.util.ArrayList;
import java.util.List;

public class SavedReportsView extends BaseView implements ClickHandler {

    private Grid grid;

    private Webadmin wa;

    DateTimeFormat timeFormat = DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm");
    private ScrollPanel scrollPane;
    private Button delButton;
    /**
     * Backs the grid rows one to one: grid row r shows reports.get(r - 1).
     */
    private List<SavedReport> reports;

    public SavedReportsView(Webadmin wa, List<SavedReport> reports) {
        this.wa = wa;

        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(3);

        grid = createGrid(reports);
        scrollPane = new ScrollPanel(grid);
        vp.add(scrollPane);
        vp.setWidth("100%");

        // Created before checkRole because roleFailure disables it through this field.
        delButton = createButton(Resources.MSG.delete());

        checkRole(RoleModel.Role.SystemAdmin);

        HorizontalPanel hp = new HorizontalPanel();
        hp.setWidth("100%");
        hp.setSpacing(5);
        hp.add(vp);

        VerticalPanel helpPanel = new VerticalPanel();
        helpPanel.setSpacing(3);

        helpPanel.add(createHelpButton("savedReports"));
        hp.add(helpPanel);

        initWidget(hp);
    }

    @Override
    protected void roleFailure() {
        delButton.setEnabled(false);
    }

    protected Grid createGrid(List<SavedReport> reports) {
        this.reports = reports;
        int i;
        grid = new PelvoraGrid(reports.size() + 1, 4);
        grid.setWidget(0, 0, createBoldLabel(" "));

        grid.setWidget(0, 1, createBoldLabel(Resources.MSG.reportName()));
        grid.setWidget(0, 2, createBoldLabel(Resources.MSG.report_fileTitle()));
        grid.setWidget(0, 3, createBoldLabel(Resources.MSG.report_createTime()));
        grid.getRowFormatter().addStyleName(0, "elementTable_H");
        grid.addStyleName("elementTable_A");

        grid.setWidth("100%");
        grid.setCellPadding(2);
        grid.setCellSpacing(0);
        grid.setBorderWidth(0);
        grid.addStyleName("plainText");

        grid.addClickHandler(this);

        i = 1;
        for (SavedReport rep : reports) {
            // Column 0 must hold a CheckBox in every data row, because delete casts these cells
            // without checking.
            grid.setWidget(i, 0, new CheckBox());
            grid.setWidget(i, 1, createLabel(rep.getDescription()));
            grid.setWidget(i, 2, createLabel(rep.getFileName()));
            grid.setWidget(i, 3, createLabel(timeFormat.format(rep.getSavedTime())));
            i++;
        }

        return grid;
    }

    @Override
    public void onClick(ClickEvent event) {
        if (event.getSource() == delButton) {
            delete();
        } else if (event.getSource() == grid) {
            HTMLTable.Cell cell = grid.getCellForEvent(event);
            if (cell != null) {
                int col = cell.getCellIndex();
                // Clicks in column 0 only toggle the checkbox and do not open the file.
                if (col > 0) {
                    int row = cell.getRowIndex();
                    if (row > 0) {
                        openReport(row - 1);
                    }
                }
            }
        }
    }

    private void openReport(int i) {
        showWait();
        // The file name is query-encoded so characters such as spaces or ampersands survive inside
        // the download URL.
        String url = GWT.getModuleBaseURL() + "report.download?file="
                + URL.encodeQueryString(String.valueOf(reports.get(i).getFileName()));
        // Opens the download in a new window; the wait indicator is shown and hidden around the
        // call, which returns without waiting for the download to finish.
        Window.open(url, "_blank", "resizable=1,scrollbars=1,location=no,menubar=1");
        hideWait();
    }

    @Override
    public void initControls(Panel hp) {
        hp.add(delButton);
    }

    public void delete() {
        if (Window.confirm(Resources.MSG.report_deleteReports())) {
            showWait();
            List<SavedReport> selected = new ArrayList<SavedReport>();
            // Starts at 1 to skip the header; a checked grid row 2 maps to reports.get(1).
            for (int i = 1; i < grid.getRowCount(); i++) {
                if (((CheckBox) grid.getWidget(i, 0)).getValue() == true) {
                    selected.add(reports.get(i - 1));
                }
            }

            // Sends every checked report in one call, and only after the user has confirmed.
            wa.n4ReportService.deleteSavedReports(selected, new AsyncCallback<Void>() {
                @Override
                public void onFailure(Throwable caught) {
                    hideWait();
                    new WebadminExceptionHandler(caught);
                }

                @Override
                public void onSuccess(Void result) {
                    hideWait();
                    // Reloads from the server instead of removing rows, so the grid and the stored
                    // list stay in step.
                    wa.loadCompletedReports();
                }
            });
        }
    }

}
