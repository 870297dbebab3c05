/*
 * Builds a file-attachment widget: a form that posts the chosen file as multipart data to the
 * module's "upload" URL as soon as a file is picked, and shows the server's reply in a status
 * label. The reply text is split on '-' and kept. When its first part is "OK", the status shows
 * size and name and the optional change handler is told. The getters read that kept reply
 * afterwards, and each of them first checks getStatus. Callers place the widget by adding
 * getForm() to a panel.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.wa.client.StyleConst;

public class Uploader
  implements StyleConst
{
  private Label titleLabel;
  private FileUpload file_upload;
  private Label attach_status;
  private FormPanel form;
  
  public Uploader()
  {
    form = new FormPanel();
    // POST with multipart encoding is what lets the FileUpload's file content travel in the
    // request body.
    form.setAction(GWT.getModuleBaseURL() + "upload");
    form.setEncoding("multipart/form-data");
    form.setMethod("post");
    form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler()
    {
      public void onSubmitComplete(FormPanel.SubmitCompleteEvent event)
      {
        String res = event.getResults();
        // The parts are expected as OK-size-name on success, where name is itself id@filename. A
        // failed reply also replaces the kept parts, so it hides an earlier success.
        attach_xml_file_result = res.split("-");
        if (attach_xml_file_result[0].equals("OK"))
        {
          attach_status.setText(Resources.MSG.uploadSuccess(attach_xml_file_result[1], attach_xml_file_result[2]));
          if (changeHandler != null) {
            // The handler gets a null event, so it must not read anything from it.
            changeHandler.onChange(null);
          }
        }
        else
        {
          attach_status.setText(Resources.MSG.uploadFailed(attach_xml_file_result[1]));
        }
      }
    });
    VerticalPanel vp1 = new VerticalPanel();
    HorizontalPanel hf = new HorizontalPanel();
    form.setWidget(vp1);
    hf.setSpacing(5);
    hf.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
    titleLabel = new Label(Resources.MSG.attachDocument());
    titleLabel.setStyleName("plainText");
    hf.add(titleLabel);
    file_upload = new FileUpload();
    // The server receives the file under this field name.
    file_upload.setName("XMLAttach");
    hf.add(file_upload);
    file_upload.setStyleName("plainText");
    file_upload.addChangeHandler(new ChangeHandler()
    {
      public void onChange(ChangeEvent event)
      {
        // Picking a file submits at once; there is no separate upload button.
        form.submit();
      }
    });
    attach_status = new Label("  ");
    attach_status.setStyleName("plainText");
    
    vp1.add(hf);
    vp1.add(attach_status);
  }
  
  public void clear()
  {
    // FileUpload has no value setter, so the element's value property is emptied directly.
    file_upload
      .getElement().setPropertyString(
      "value", "");
    attach_status.setText("");
  }
  
  public FormPanel getForm()
  {
    return form;
  }
  
  public void setTitle(String text) {
    this.titleLabel.setText(text);
  }
  
  private ChangeHandler changeHandler;
  public void setChangeHandler(ChangeHandler handler) { this.changeHandler = handler;
  }
  private String[] attach_xml_file_result = null;
  
  public boolean getStatus()
  {
    // The reply is null until the first reply arrives, so before any upload every getter reports
    // failure or its fallback.
    if (attach_xml_file_result == null) return false;
    if (attach_xml_file_result[0].equals("OK")) return true; else
      return false;
  }
  
  /**
   * Reads the size part; returns -1 when there is no successful reply.
   */
  public int getSize() { if (getStatus()) return Integer.parseInt(attach_xml_file_result[1]);
    return -1;
  }
  
  public String getName() {
    if (getStatus()) return attach_xml_file_result[2];
    return Resources.MSG.unknownFile();
  }
  
  public int getTransactionID()
  {
    if (getStatus()) {
      try {
        // The id is the text before '@'. With no '@' the substring is empty and parsing fails.
        // That, like any other failure, ends in a random int from 0 to Integer.MAX_VALUE - 1.
        int j = attach_xml_file_result[2].indexOf('@');
        if (j == -1) j = 0;
        return Integer.parseInt(attach_xml_file_result[2]
          .substring(0, j));
      }
      catch (Exception e) {}
    }
    return Random.nextInt(Integer.MAX_VALUE);
  }
  
  public String getFileName() {
    if (!getStatus()) return Resources.MSG.unknownFile();
    try
    {
      int j = attach_xml_file_result[2].indexOf('@');
      if (j == -1) j = 0;
      return attach_xml_file_result[2].substring(j + 1); } catch (Exception e) {}
    return Resources.MSG.unknownFile();
  }
}
