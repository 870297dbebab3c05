/*
 * Extends the report parameter panel with a "total report" checkbox. The box appears only when the
 * report object carries a totalReport parameter, and its state is mirrored into the inherited
 * params map as the string "true" or "false" on creation and on every click.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;

public class TrafficReportPanel extends ReportPanel{

  private static final String TOTAL_REPORT = "totalReport";
  
  private CheckBox sumReportBox;
  
  public TrafficReportPanel(Webadmin wa, obj4_report obj){
    super(wa, obj);
  }

  public TrafficReportPanel(Webadmin wa, obj4_report obj, boolean editable, ClickHandler backHandler) {
    super(wa, obj, editable, backHandler);
  }

  @Override
  protected void createParamsPanel(int row, obj4_report obj){
    super.createParamsPanel(row, obj);
    
    obj4_unidata param = findParam(TOTAL_REPORT);
    if (param != null){
      sumReportBox = new CheckBox(Resources.MSG.report_sum()); 
      sumReportBox.setStyleName(StyleConst.PLAIN_TEXT);
      // Boolean.parseBoolean gives true only for "true" in any case, so a null or any other stored
      // value starts the box unchecked.
      sumReportBox.setValue(Boolean.parseBoolean(param.getAttribute_value()));
      // The initial state is written into params here, so an unchanged box is still present in
      // params.
      params.put(TOTAL_REPORT, sumReportBox.getValue()+"");
      sumReportBox.addClickHandler(new ClickHandler(){
        public void onClick(ClickEvent event) {
          params.put(TOTAL_REPORT, sumReportBox.getValue()+"");
        }
      });
      paramsTable.setWidget(5, 3, sumReportBox);
    }
    
  }
  
}
