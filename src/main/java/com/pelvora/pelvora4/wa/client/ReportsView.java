/*
 * Lists reports in a four-column grid (name, class, shared flag, last run time) and opens a
 * class-specific parameter panel when a data row is clicked. The constructor builds the grid
 * through createGrid, which also stores the list so that clicked rows can be mapped back to
 * reports. The add button asks the report service to create a report of the class picked in a
 * dialog, then opens the panel for the report the server returns. The add button is disabled
 * through roleFailure when the SystemAdmin role check in the constructor fails.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.wa.types.SelectReportServiceDialog;

import java.util.List;

public class ReportsView extends BaseView implements ClickHandler {

    private Grid grid;

    private Webadmin wa;

    /**
     * Full month name, day, year and 24-hour time; used only for the last-run column.
     */
    DateTimeFormat timeFormat = DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm");
    private ScrollPanel scrollPane;
    /**
     * Same list the grid rows were built from: grid row r shows reports.get(r - 1), since row 0 is
     * the header.
     */
    private List<obj4_report> reports;

    private Button addButton;

    public ReportsView(Webadmin wa, List<obj4_report> reports) {
        this.wa = wa;

        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(3);

        grid = createGrid(reports);
        scrollPane = new ScrollPanel(grid);
        vp.add(scrollPane);
        vp.setWidth("100%");

        // The button must exist before checkRole, because roleFailure disables it through this
        // field.
        addButton = createButton(Resources.MSG.add());

        checkRole(RoleModel.Role.SystemAdmin);

        HorizontalPanel hp = new HorizontalPanel();

        hp.add(vp);

        VerticalPanel helpPanel = new VerticalPanel();
        helpPanel.setSpacing(3);
        helpPanel.add(createHelpButton("reports"));
        hp.add(helpPanel);

        initWidget(hp);
    }

    @Override
    protected void roleFailure() {
        // Only adding is blocked; existing reports stay clickable and open their panels.
        addButton.setEnabled(false);
    }

    protected Grid createGrid(List<obj4_report> reports) {
        this.reports = reports;
        int i;
        // One extra row for the header, so an empty list still yields a one-row grid with column
        // titles.
        grid = new PelvoraGrid(reports.size() + 1, 4);
        grid.setWidget(0, 0, createHLabel(Resources.MSG.reportName()));
        grid.setWidget(0, 1, createHLabel(Resources.MSG.report_class()));
        grid.setWidget(0, 2, createHLabel(Resources.MSG.report_share()));
        grid.setWidget(0, 3, createHLabel(Resources.MSG.report_lasttime()));
        grid.getRowFormatter().addStyleName(0, "elementTable_H");
        grid.addStyleName("elementTable_A");

        grid.setWidth("100%");
        grid.setCellPadding(2);
        grid.setCellSpacing(0);
        grid.setBorderWidth(0);
        grid.addStyleName("plainText");

        // One handler covers the whole grid; onClick works out the clicked row from the event.
        grid.addClickHandler(this);

        i = 1;
        for (obj4_report rep : reports) {
            grid.setWidget(i, 0, createLabel(rep.getName()));
            grid.setWidget(i, 1, createLabel(rep.getClazz()));
            CheckBox checkBox = new CheckBox();
            checkBox.setValue(rep.getShare());
            // The share flag is shown read-only and cannot be toggled here.
            checkBox.setEnabled(false);
            grid.setWidget(i, 2, checkBox);
            // Reports without a last run keep an empty label, so every data row still fills all
            // four cells.
            Label time = createLabel("");
            if (rep.getLastTime() != null) {
                time.setText(timeFormat.format(rep.getLastTime()));
            }
            grid.setWidget(i, 3, time);
            i++;
        }

        return grid;
    }

    protected void showReportParams(int row) {
        // Returns quietly for any index outside the stored list, so a bad row never reaches
        // reports.get.
        if (row < 0 || row >= reports.size()) {
            return;
        }
        obj4_report report = reports.get(row);
        showReportParams(report);
    }

    private void showReportParams(obj4_report report) {
        // Chooses the panel by exact, case-sensitive class string, and getClazz() must not be null
        // since equals is called on it. DebtorsReport and DebtorsEmailReport share one panel, and
        // any other class falls back to the generic ReportPanel.
        if (report.getClazz().equals("MonitorReport")) {
            wa.setInnerPanel(new MonitorReportPanel(wa, report));
        } else if (report.getClazz().equals("FlowReport")) {
            wa.setInnerPanel(new FlowReportPanel(wa, report));
        } else if (report.getClazz().equals("DebtorsReport") || report.getClazz().equals("DebtorsEmailReport")) {
            wa.setInnerPanel(new DebtorsReportPanel(wa, report));
        } else if (report.getClazz().equals("UrlsReport")) {
            wa.setInnerPanel(new UrlsReportPanel(wa, report));
        } else if (report.getClazz().equals("ClearDBReport")) {
            wa.setInnerPanel(new ClearDBReportPanel(wa, report));
        } else if (report.getClazz().equals("TrafficReport")) {
            wa.setInnerPanel(new TrafficReportPanel(wa, report));
        } else {
            wa.setInnerPanel(new ReportPanel(wa, report));
        }
    }

    @Override
    public void onClick(ClickEvent event) {
        if (event.getSource() == addButton) {
            add();
        } else if (event.getSource() == grid) {
            HTMLTable.Cell cell = grid.getCellForEvent(event);
            if (cell != null) {
                int row = cell.getRowIndex();
                // Row 0 is the header; clicking grid row 3 opens reports.get(2).
                if (row > 0) {
                    showReportParams(row - 1);
                }
            }
        }
    }

    @Override
    public void initControls(Panel hp) {
        hp.add(addButton);
    }

    public void add() {
        final SelectReportServiceDialog reportDialog = new SelectReportServiceDialog();
        reportDialog.addCloseHandler(new CloseHandler<PopupPanel>() {
            public void onClose(CloseEvent<PopupPanel> event) {
                String reportId = reportDialog.getReportId();
                // Nothing is created when the dialog yields no report id.
                if (reportId != null) {

                    // Only the class is set before sending; the report returned by the server, not
                    // this local object, is the one opened.
                    obj4_report report = new obj4_report();

                    report.setClazz(reportId);

                    wa.n4ReportService.addReport(report, new AsyncCallback<obj4_report>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            new WebadminExceptionHandler(caught);
                        }

                        @Override
                        public void onSuccess(obj4_report result) {
                            showReportParams(result);
                        }
                    });

                }
            }
        });
        reportDialog.show();
    }
}
