/*
 * A scheduler panel for report jobs that edits the JobData passed in: it seeds the cron and name
 * fields from that object, adds a button for choosing the report, and sends the job to the report
 * service to add or delete it. The chosen report, cron expression and name are all written into
 * that same JobData before addJob sends it. Cancelling, or a successful delete, reloads the
 * schedule list.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.PopupPanel;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.wa.types.SelectReportDialog;

public class ReportSchedulerPanel extends AbstractSchedulerPanel
{
  private JobData jobData;
  private Button reportButton;

  public ReportSchedulerPanel(Webadmin wa, JobData jobData)
  {
    super(wa);
    this.jobData = jobData;
    setCronExpression(jobData.getCronExpr());
    nameField.setText(jobData.getName());
  }

  protected FlexTable createGrid()
  {
    FlexTable table = super.createGrid();
    // The report picker sits in row 0, column 4 of the grid that the base class builds.
    this.reportButton = createButton("[...]", Resources.MSG.schedule_selectReport());
    table.setWidget(0, 4, this.reportButton);
    return table;
  }

  protected void roleFailure()
  {
    // Without the needed role, the report button is disabled along with whatever the base class
    // disables.
    super.roleFailure();
    this.reportButton.setEnabled(false);
  }

  public void onClick(ClickEvent event)
  {
    if (event.getSource() == this.reportButton)
      selectReport();
    else
      super.onClick(event);
  }

  private void selectReport()
  {
    final SelectReportDialog reportDialog = new SelectReportDialog();
    reportDialog.addCloseHandler(new CloseHandler<PopupPanel>()
    {
      public void onClose(CloseEvent<PopupPanel> event)
      {
        // Closing the dialog without a choice leaves jobData unchanged. A chosen report is stored,
        // and an empty name field is then filled from the job's name.
        obj4_report report = reportDialog.getReport();
        if (report != null) {
          ReportSchedulerPanel.this.jobData.setReport(report);
          if ((ReportSchedulerPanel.this.nameField.getText() == null) || (ReportSchedulerPanel.this.nameField.getText().length() == 0)) {
            ReportSchedulerPanel.this.nameField.setText(ReportSchedulerPanel.this.jobData.getName());
          }
        }
      }
    });
    reportDialog.show();
  }

  protected void addJob()
  {
    String cron = getCronExpression();
    if (cron == null) {
      Window.alert(Resources.MSG.schedule_cronNotSpecified());
      return;
    }
    // The cron is written into jobData before the name is checked, so a rejected name still leaves
    // the new cron in jobData.
    this.jobData.setCronExpr(cron);
    String jobName = getJobName();
    if ((jobName == null) || (jobName.trim().length() == 0)) {
      Window.alert(Resources.MSG.schedule_taskNotSpecified());
      return;
    }
    this.jobData.setName(jobName);
    AsyncCallback<Void> callback = new AsyncCallback<Void>()
    {
      public void onFailure(Throwable caught)
      {
        new WebadminExceptionHandler(caught);
      }

      public void onSuccess(Void result)
      {
        Window.alert(Resources.MSG.schedule_taskAdded());
      }
    };
    this.wa.n4ReportService.addJob(this.jobData, callback);
  }

  protected void cancel()
  {
    this.wa.loadSchedules();
  }

  protected void deleteJob()
  {
    // The delete is sent only after the user confirms, and on success the schedule list is
    // reloaded.
    if (Window.confirm(Resources.MSG.schedule_deleteTask())) {
      AsyncCallback<Void> callback = new AsyncCallback<Void>()
      {
        public void onFailure(Throwable caught)
        {
          new WebadminExceptionHandler(caught);
        }

        public void onSuccess(Void result)
        {
          Window.alert(Resources.MSG.schedule_taskDeleted());
          ReportSchedulerPanel.this.wa.loadSchedules();
        }
      };
      this.wa.n4ReportService.deleteJob(this.jobData, callback);
    }
  }
}
