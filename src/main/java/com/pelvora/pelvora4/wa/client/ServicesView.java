/*
 * Shows a status table for three services (JServer, ReportServer and Webadmin) with version,
 * description, status, uptime and a restart button per row. The constructor fills the fixed cells
 * and calls updateServices, whose two asynchronous RPCs later fill the version, status and uptime
 * cells and enable the JServer and ReportServer buttons. All three buttons share onClick, which
 * tells them apart by event source. JServer and ReportServer clicks call reload and then refresh
 * the table. A Webadmin click calls restartJetty and reloads the browser page five seconds after
 * success.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;

import java.util.Map;

public class ServicesView extends BaseView{

  private Webadmin wa;
  private PelvoraGrid grid;
  private PushButton repButton;
  private PushButton jservButton;
  private PushButton webButton;
  
  public ServicesView(Webadmin webadmin){
    this.wa = webadmin;
    HorizontalPanel vp = new HorizontalPanel();
    vp.setSpacing(5);
    // Four rows: row 0 holds the headers and rows 1 to 3 hold one service each. Column 5 holds the
    // restart buttons and has no header text.
    grid = new PelvoraGrid(4,6);
    grid.getRowFormatter().addStyleName(0, StyleConst.TABLE_H);
    grid.addStyleName(StyleConst.TABLE_A);
    grid.setBorderWidth(1);
    grid.setCellPadding(3);
    grid.setCellSpacing(0);
    grid.setWidth("100%");
    grid.setWidget(0, 0, createBoldLabel(Resources.MSG.services_service()));
    grid.setWidget(0, 1, createBoldLabel(Resources.MSG.services_version()));
    grid.setWidget(0, 2, createBoldLabel(Resources.MSG.services_description()));
    grid.setWidget(0, 3, createBoldLabel(Resources.MSG.services_status()));
    grid.setWidget(0, 4, createBoldLabel(Resources.MSG.services_time()));
    grid.setWidget(1, 0, createLabel("JServer"));
    grid.setWidget(1, 2, createLabel(Resources.MSG.services_jservdescr()));
    jservButton = new PushButton(new Image("/images/restart.png"));
    jservButton.setTitle(Resources.MSG.services_restart());
    jservButton.addClickHandler(this);
    jservButton.setEnabled(false);
    grid.setWidget(1, 5, jservButton);
    grid.setWidget(2, 0, createLabel("ReportServer"));
    grid.setWidget(2, 2, createLabel(Resources.MSG.services_repservdescr()));
    repButton = new PushButton(new Image("/images/restart.png"));
    repButton.setTitle(Resources.MSG.services_restart());
    repButton.addClickHandler(this);
    repButton.setEnabled(false);
    grid.setWidget(2, 5, repButton);
    grid.setWidget(3, 0, createLabel("Webadmin"));
    grid.setWidget(3, 2, createLabel(Resources.MSG.services_webservdescr()));
    // The Webadmin status is set once here and never changed; only its version and uptime come
    // from the n4Svc reply.
    grid.setWidget(3, 3, createLabel(Resources.MSG.services_running()));
    grid.setWidget(3, 4, createLabel(" "));
    webButton = new PushButton(new Image("/images/restart.png"));
    webButton.setTitle(Resources.MSG.services_restart());
    webButton.addClickHandler(this);
    grid.setWidget(3, 5, webButton);

    vp.add(grid);
    vp.add(createHelpButton("services"));
    // The RPCs are asynchronous, so their callbacks fill the grid only after the constructor has
    // returned and initWidget has run.
    updateServices();
    initWidget(vp);
  }
  
  /**
   * Both calls are issued without waiting, and either reply may arrive first. The n4Svc map fills
   * both row 3 (Webadmin) and row 1 (JServer), and the report service map fills row 2 only.
   */
  private void updateServices(){
    wa.n4Svc.getServiceInfo(new AsyncCallback<Map<String, String>>() {
      // A failed n4Svc call marks only JServer as stopped; the Webadmin cells keep whatever they
      // held before.
      public void onFailure(Throwable caught) {
        grid.setWidget(1, 3, createLabel(Resources.MSG.services_stopped()));
        grid.setWidget(1, 4, createLabel(" "));
        jservButton.setEnabled(false);
      }

      public void onSuccess(Map<String, String> result) {
        
        grid.setWidget(3, 1, createLabel(result.get("wa_version")));
        // Uptime values are read as milliseconds, since timeFormat divides by 1000 first.
        long l = Long.parseLong(result.get("wa_uptime"));
        grid.setWidget(3, 4, createLabel(timeFormat(l)));

        String v = result.get("js_version");
        // A missing js_version key is read as JServer not running, even when the call itself
        // succeeded.
        if (v != null){
          grid.setWidget(1, 3, createLabel(Resources.MSG.services_running()));
          grid.setWidget(1, 1, createLabel(result.get("js_version")));
          l = Long.parseLong(result.get("js_uptime"));
          grid.setWidget(1, 4, createLabel(timeFormat(l)));
          jservButton.setEnabled(true);

        }else{
          grid.setWidget(1, 3, createLabel(Resources.MSG.services_stopped()));
          grid.setWidget(1, 4, createLabel(" "));
          jservButton.setEnabled(false);
        }
        
      }
    });
    
    wa.n4ReportService.getServiceInfo(new AsyncCallback<Map<String, String>>() {
      public void onFailure(Throwable caught) {
        // On failure only the button is disabled, and the row 2 status and uptime cells keep their
        // previous text.
        repButton.setEnabled(false);
      }

      public void onSuccess(Map<String, String> result) {
        // A null map, not a missing key, is what marks ReportServer as stopped here.
        if (result != null){ 
          grid.setWidget(2, 3, createLabel(Resources.MSG.services_running()));
          grid.setWidget(2, 1, createLabel(result.get("rep_version")));
          long l = Long.parseLong(result.get("rep_uptime"));
          grid.setWidget(2, 4, createLabel(timeFormat(l)));
          repButton.setEnabled(true);

        }else{
          grid.setWidget(2, 3, createLabel(Resources.MSG.services_stopped()));
          grid.setWidget(2, 4, createLabel(" "));
          repButton.setEnabled(false);
        }
        
      }
    });
    
    
  }
  
  @Override
  public void onClick(ClickEvent event){
    // Buttons are compared by identity. Clicks from any other source are passed to BaseView's
    // handler.
    if (event.getSource() == jservButton){
      // Disabled for the duration of the call. The success path turns it back on, while the
      // failure path leaves its state to the refresh from updateServices.
      jservButton.setEnabled(false);
      showWait();
      wa.n4Svc.reload(new AsyncCallback<Void>() {
        public void onFailure(Throwable caught) {
          new WebadminExceptionHandler(caught);
          hideWait();
          updateServices();
        }

        public void onSuccess(Void result) {
          jservButton.setEnabled(true);
          hideWait();
          updateServices();
        }
      });
      
    }else if (event.getSource() == repButton){
      repButton.setEnabled(false);
      showWait();
      wa.n4ReportService.reload(new AsyncCallback<Void>() {
        public void onFailure(Throwable caught) {
          new WebadminExceptionHandler(caught);
          hideWait();
          updateServices();
        }

        public void onSuccess(Void result) {
          repButton.setEnabled(true);
          hideWait();
          updateServices();
        }
      });
      
    }else if (event.getSource() == webButton){
      webButton.setEnabled(false);
      showWait();
      // Unlike the other two buttons, this path never calls updateServices, because success leads
      // to a full page reload.
      wa.n4Svc.restartJetty(new AsyncCallback<Void>() {
        private void reload(){
          Timer t = new Timer(){
            @Override
            public void run() {
              hideWait();
              Window.Location.reload();
            }
          };
          // The wait indicator stays up through the 5000 ms delay and is hidden just before
          // Window.Location.reload.
          t.schedule(5000);
        }
      
        public void onFailure(Throwable caught) {
          new WebadminExceptionHandler(caught);
          // After a failed restart the button stays disabled until the page is reloaded.
          hideWait();
        }
  
        public void onSuccess(Void result) {
          reload();
          webButton.setEnabled(true);
        }
      });
      
    }else{
      super.onClick(event);
    }
  }

  /**
   * Converts milliseconds to "[d day ]h:mm:ss", with hours unpadded. For example, 93784000 ms
   * becomes 93784 s, which gives h=26, m=3 and s=4, then d=1 and h=2, for "1 day 2:03:04". A value
   * of 65000 gives "0:01:05".
   */
  private String timeFormat(long t){
    t = t/1000;
    long h = t/3600;
    long m = (t-h*3600)/60;
    long s = t-h*3600-m*60;
    
    long d = h/24;
    h = h - d*24;
    
    String result = "";
    if (d > 0){
      result = d+" day ";
    }
    
    result += h+":";
    if (m < 10){
      result += "0"+m+":";
    }else{
      result += m+":";
    }
    if (s < 10){
      result += "0"+s;
    }else{
      result += s;
    }
    return result;
  }
}
