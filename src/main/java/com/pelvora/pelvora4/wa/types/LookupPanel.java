/*
 * Pairs a read-only text box with a button that opens a selection dialog for objectName and keeps
 * the chosen id in selectedObjectId. onClick picks the dialog class from the name and passes the
 * bounded contract id and filtr to LookupDialog. Dialogs report back through assignSelectedObject,
 * which marks the text as changed and notifies the ChangeListener. setSelectedObject loads a value
 * with the default style and no notification.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.wa.client.StyleConst;

/**
 * Panel contains textbox and button. The button opens a selection dialog
 * window. Selected value from dialog window is stored in
 * {@link #selectedObjectId} attribute. The text box only displays selected
 * value from the dialog window.
 */
public class LookupPanel extends HorizontalPanel implements ClickHandler,
        StyleConst {
    private TextBox hrText;
    private Button button;
    /**
     * 0 means no contract restriction; it is passed to LookupDialog, which narrows only some types
     * when it is above 0.
     */
    private int boundedContractId;
    private String objectName;
    private int selectedObjectId;
    private ChangeListener changeListener;
    /**
     * Passed as the LookupDialog query; it stays null unless setFiltr is called.
     */
    private String filtr;

    /**
     * Create instance of this object. Type of exposed dialog window is
     * defined in <b>objectName</b>.
     * 
     * @param objectName
     *            is type for the exposed dialog window.
     */
    public LookupPanel(String s, int w, String objectName) {
        this.setSpacing(0);
        boundedContractId = 0;
        this.objectName = objectName;
        this.selectedObjectId = 0;
        hrText = new TextBox();
        hrText.addStyleName("plainText");
        hrText.setReadOnly(true);
        // A width of 0 keeps the text box's default width.
        if (w != 0)
            hrText.setWidth(w + "px");
        button = new Button(s);
        button.setStyleName("navSmallButton");
        button.addClickHandler(this);
        add(hrText);
        add(button);
    }

    public LookupPanel(String objectName) {
        // "[...]" becomes the button label.
        this("[...]", objectName);
    }

    public LookupPanel(String s, String objectName) {
        this(s, 0, objectName);
    }

    public String getFiltr() {
        return filtr;
    }

    public void setFiltr(String filtr) {
        this.filtr = filtr;
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setBoundedContractId(int id) {
        boundedContractId = id;
    }

    public int getSelectedObjectId() {
        return selectedObjectId;
    }

    public String getSelectedValue() {
        return hrText.getValue();
    }

    public void setSelectedObject(int id) {
        setSelectedObject(id, null);
    }

    public void setSelectedObject(String hr) {
        // The id comes from WAUtils.safeParseInt(hr, 0), while hr itself is displayed as given.
        setSelectedObject(WAUtils.safeParseInt(hr, 0), hr);
    }

    public void setSelectedObject(int id, String hr) {
        this.selectedObjectId = id;
        // Without a label the id is shown as digits, e.g. 7 becomes "7".
        if (hr == null) {
            hrText.setValue(id + "");
        } else {
            hrText.setValue(hr);
        }
        // Default style and no listener call, unlike assignSelectedObject.
        hrText.setStyleName("eesDefault plainText");
    }

    public void assignSelectedObject(int id, String hr) {
        selectedObjectId = id;
        System.err.println("assignSelectedObject id=" + id + ", val='" + hr
                + "'");
        // (0, null) is what LookupDialog sends on close without a choice. The id is already reset
        // to 0 above, and the text, style and listener are left alone.
        if (id == 0 && hr == null)
            return;
        if (hr == null)
            hrText.setValue(id + "");
        else
            hrText.setValue(hr);
        // The changed style lets the form distinguish user picks from values loaded with
        // setSelectedObject.
        hrText.setStyleName("eesChanged plainText");
        if (changeListener != null)
            changeListener.onChange(this);

    }

    @Override
    public void onClick(ClickEvent event) {
        // "role", names starting with "datasource" and "tariff_engine" open dedicated dialogs; any
        // other name goes to LookupDialog, which accepts only its listed types.
        if (objectName.equals("role")) {
            new SelectRoleDialog(this);
        } else if (objectName.startsWith("datasource")) {
            new SelectDatasourceDialog(this, objectName);
        } else if (objectName.equals("tariff_engine")) {
            new SelectTariffEngineDialog(this);
        } else {
            new LookupDialog(this, objectName, boundedContractId, filtr);
        }
    }

    public void setEnabled(boolean b) {
        // Disables both the text box and the button, so no dialog can be opened.
        hrText.setEnabled(b);
        button.setEnabled(b);
    }

    public interface ChangeListener {
        public void onChange(LookupPanel lPanel);
    }

}
