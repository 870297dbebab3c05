/*
 * Lists scheduled report jobs in a five-column grid (name, cron expression, previous run, status,
 * next run) and opens a ReportSchedulerPanel for the clicked job. Adding a schedule picks a report
 * in a dialog and opens the same panel with a new JobData holding that report; no server call is
 * made here. createGrid stores the job list so that grid row r maps to jobs.get(r - 1). The add
 * button is disabled when the SystemAdmin role check fails.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.wa.types.SelectReportDialog;

import java.util.List;

public class SchedulesView extends BaseView implements ClickHandler {

    private Grid grid;

    private Webadmin wa;

    /**
     * Two-digit month number, unlike the full month name used in the report lists.
     */
    DateTimeFormat timeFormat = DateTimeFormat.getFormat("MM dd, yyyy HH:mm");
    private ScrollPanel scrollPane;
    /**
     * Rows follow this list's order, shifted down by one because grid row 0 is the header.
     */
    private List<JobData> jobs;

    private Button addButton;

    public SchedulesView(Webadmin wa, List<JobData> reports) {
        this.wa = wa;

        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(3);

        grid = createGrid(reports);
        scrollPane = new ScrollPanel(grid);
        vp.add(scrollPane);
        vp.setWidth("100%");

        // Must exist before checkRole, since roleFailure disables it through this field.
        addButton = createButton(Resources.MSG.add());

        checkRole(RoleModel.Role.SystemAdmin);

        HorizontalPanel hp = new HorizontalPanel();
        hp.setWidth("100%");
        hp.setSpacing(5);
        hp.add(vp);

        VerticalPanel helpPanel = new VerticalPanel();
        helpPanel.setSpacing(3);
        helpPanel.add(createHelpButton("reportSheduler"));
        hp.add(helpPanel);

        initWidget(hp);
    }

    @Override
    protected void roleFailure() {
        addButton.setEnabled(false);
    }

    protected Grid createGrid(List<JobData> reports) {
        this.jobs = reports;
        int i;
        // Five columns plus one header row; an empty job list leaves only the header.
        grid = new PelvoraGrid(reports.size() + 1, 5);
        grid.setWidget(0, 0, createBoldLabel(Resources.MSG.schedule_taskName()));
        grid.setWidget(0, 1, createBoldLabel(Resources.MSG.schedule_cron()));
        grid.setWidget(0, 2, createBoldLabel(Resources.MSG.schedule_prevtime()));
        grid.setWidget(0, 3, createBoldLabel(Resources.MSG.schedule_status()));
        grid.setWidget(0, 4, createBoldLabel(Resources.MSG.schedule_nexttime()));
        grid.getRowFormatter().addStyleName(0, "elementTable_H");
        grid.addStyleName("elementTable_A");

        grid.setWidth("100%");
        grid.setCellPadding(2);
        grid.setCellSpacing(0);
        grid.setBorderWidth(0);
        grid.addStyleName("plainText");

        grid.addClickHandler(this);

        i = 1;
        for (JobData rep : jobs) {
            grid.setWidget(i, 0, createLabel(rep.getName()));
            grid.setWidget(i, 1, createLabel(rep.getCronExpr()));
            // Jobs with no previous run get an empty cell instead of a formatted time.
            Label time = createLabel("");
            if (rep.getPrevTime() != null) {
                time.setText(timeFormat.format(rep.getPrevTime()));
            }
            grid.setWidget(i, 2, time);
            grid.setWidget(i, 3, createLabel(rep.getStatus()));

            // The variable is reused, but a fresh label is created so the previous-run cell
            // already placed is not overwritten.
            time = createLabel("");
            if (rep.getNextTime() != null) {
                time.setText(timeFormat.format(rep.getNextTime()));
            }
            grid.setWidget(i, 4, time);
            i++;
        }

        return grid;
    }

    protected void showShedule(int row) {
        // Returns quietly for any index outside the job list.
        if (row < 0 || row >= jobs.size()) {
            return;
        }
        wa.setInnerPanel(new ReportSchedulerPanel(wa, jobs.get(row)));
    }

    @Override
    public void onClick(ClickEvent event) {
        if (event.getSource() == addButton) {
            add();
        } else if (event.getSource() == grid) {
            HTMLTable.Cell cell = grid.getCellForEvent(event);
            if (cell != null) {
                int row = cell.getRowIndex();
                // Skips header clicks; grid row 1 opens jobs.get(0).
                if (row > 0) {
                    showShedule(row - 1);
                }
            }
        }
    }

    @Override
    public void initControls(Panel hp) {
        hp.add(addButton);
    }

    public void add() {
        final SelectReportDialog reportDialog = new SelectReportDialog();
        reportDialog.addCloseHandler(new CloseHandler<PopupPanel>() {
            public void onClose(CloseEvent<PopupPanel> event) {
                obj4_report report = reportDialog.getReport();
                // No panel opens when the dialog returns no report.
                if (report != null) {
                    JobData job = new JobData();
                    job.setReport(report);
                    // The panel gets a job built here with only setReport called on it.
                    wa.setInnerPanel(new ReportSchedulerPanel(wa, job));
                }
            }
        });
        reportDialog.show();
    }
}
