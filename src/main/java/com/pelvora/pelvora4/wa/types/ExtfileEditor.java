/*
 * Loads one external-file element by id and shows the file's text in a text area, with Save,
 * Refresh, Run and Cancel. The constructor builds the UI with Save, Refresh and Run disabled and
 * immediately requests the element. The callback passes the first returned element to refresh,
 * which sets the buttons from its flags and fetches the file text by path. Save writes the text
 * area back to that path, and Run asks the server to run the element's script with the path. A
 * lazily built modal loading popup covers the file load, save and run calls.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_extfile;
import com.pelvora.pelvora4.wa.client.HelpButton;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

public class ExtfileEditor extends PelvoraDialog {
	private int extfile_id;

	private Button saveButton;
	private Button refreshButton;
	private Button cancelButton;
	private Button runButton;

	private ScrollPanel scroller;

	private AsyncCallback<dataset> callback_cmd;
	private obj4_extfile extfile;

	private TextArea scriptArea;
	private PopupPanel imagePopup;

	public ExtfileEditor(int extfile_id){

		this.extfile_id = extfile_id;
		// One callback is reused for element lookups; onSuccess takes elements.get(0), so the
		// query is expected to return at least one element.
		callback_cmd = new AsyncCallback<dataset>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(dataset result) {
				refresh(result.elements.get(0));
			}
		};		
		setText(Resources.MSG.file_edit_title());

		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);

		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		hPanel.setSpacing(5);

		saveButton = createButton(Resources.MSG.save());
		saveButton.setEnabled(false);
		hPanel.add(saveButton);

		refreshButton = createButton(Resources.MSG.refresh());
		refreshButton.setEnabled(false);
		hPanel.add(refreshButton);

		runButton = createButton(Resources.MSG.file_run());
		runButton.setEnabled(false);
		hPanel.add(runButton);

		cancelButton = createButton(Resources.MSG.cancel());
		hPanel.add(cancelButton);

		hPanel.add(new HelpButton("./"));

		main.add(hPanel, DockPanel.NORTH);

		scroller = new ScrollPanel();
		scroller.setSize("600px", "600px");
		scriptArea = new TextArea();
		scriptArea.setSize("600px", "600px");
		scroller.add(scriptArea);
	    main.add(scroller, DockPanel.CENTER);
	    
        add(main);

		get_info();
	}

	private void get_info() {

		// The filter is built from the id, e.g. id 42 sends "id=42", restricted to elements of
		// type "extfile".
		Webadmin.getInstance().n4Svc.getElementCollection("id=" + extfile_id,
				1,1,"extfile", callback_cmd);
	}

	protected void refresh(obj4 obj) {

		// The cast relies on the "extfile" query returning obj4_extfile; the id is re-read from
		// the loaded element.
		extfile = (obj4_extfile) obj;
		extfile_id = extfile.getId();

		// Read-only mode and Run come from the element; Run is enabled only for a non-null,
		// non-empty script.
		scriptArea.setReadOnly(extfile.getViewonly());
		runButton.setEnabled(extfile.getScript()!=null && extfile.getScript().length()>0);
		
		// Without a path nothing is fetched, so the text area is not filled and Refresh and Save
		// are not enabled by this call.
		if ((extfile.getPath()!=null) && (extfile.getPath().length()>0)) {
			refreshButton.setEnabled(true);
			showWait();
			Webadmin.getInstance().n4Svc.getFileData(extfile.getPath(),new AsyncCallback<String>() {
				public void onFailure(Throwable caught) {
					hideWait();
					new WebadminExceptionHandler(caught);
				}
				public void onSuccess(String result) {	
					hideWait();
					scriptArea.setText(result);
					// Save is enabled only after the file text has arrived and only for editable
					// files, so a text area that was never loaded is not offered for saving.
					saveButton.setEnabled(!extfile.getViewonly());
				}
			});
		}
	}	

	public void onClick(ClickEvent event) {

		if (event.getSource() == cancelButton)
			hide();
		else if (event.getSource() == refreshButton)
			refresh(extfile);
		else if (event.getSource() == saveButton) {	
			showWait();
			// Sends the text area's current contents to the element's path; the wait popup is
			// hidden on both success and failure.
			Webadmin.getInstance().n4Svc.setFileData(extfile.getPath(),scriptArea.getText(), 
					new AsyncCallback<Void>() {
						public void onFailure(Throwable caught) {
							hideWait();
							new WebadminExceptionHandler(caught);
						}
						public void onSuccess(Void result) {
							hideWait();
						}
			});
		}
		else if (event.getSource() == runButton) {	
			showWait();
			// Passes both script and path; success shows an alert, failure goes to the shared
			// exception handler.
			Webadmin.getInstance().n4Svc.runScript(extfile.getScript(), extfile.getPath(),
					new AsyncCallback<Void>() {
						public void onFailure(Throwable caught) {
							hideWait();
							new WebadminExceptionHandler(caught);
						}
						public void onSuccess(Void result) {
							hideWait();
							Window.alert(Resources.MSG.file_run_successfully());
						}
			});
		}
	}		

	   protected void createWaitWidget() {
	      // Built on the first showWait; the popup is modal and not auto-hiding, so clicks outside
	      // do not dismiss it before hideWait.
	      Image loading = new Image("/images/loading.gif");
	      imagePopup = new PopupPanel(false);
	      imagePopup.setModal(true);
	      imagePopup.setAnimationEnabled(true);
	      imagePopup.setWidget(loading);
	   }

	   protected void showWait() {
	      if (imagePopup == null) createWaitWidget();
	      imagePopup.center();
	   }

	   protected void hideWait() {
	      // Does nothing if no wait popup has been created yet.
	      if (imagePopup != null) imagePopup.hide();
	   }
}
