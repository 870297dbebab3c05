/*
 * A report panel for database clearing that narrows the generic report form: the format is HTML
 * only, the share box starts unchecked, and output is screen, file or email. The period parameter
 * becomes a day count from 1 to 31 plus a day, month or year unit. addPeriodParam builds both
 * boxes and restores saved choices from the report's parameters. updateParams later writes the
 * count back under "periodCount", so addPeriodParam must have run first or dayBox is still null.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Panel;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;

public class ClearDBReportPanel extends ReportPanel {
	
	/**
	 * Parameter key used both to find the saved count in addPeriodParam and to store the chosen
	 * count in updateParams.
	 */
	private static final String PERIOD_COUNT = "periodCount";
	/**
	 * Created only in addPeriodParam and read in updateParams.
	 */
	private ListBox dayBox;

	public ClearDBReportPanel(Webadmin webadmin, obj4_report element) {
		super(webadmin, element);
	}
	
	public ClearDBReportPanel(Webadmin webadmin, obj4_report element,  boolean editable, ClickHandler clickHandler) {
		super(webadmin, element, editable, clickHandler);
	}


   /**
     * Create report type combobox.
     */
	@Override
    protected int createFormatBox(int col, int row) {
        // Offers a single "html" entry and returns col unchanged, so this override takes no column
        // of the caller's layout.
        formatBox = new ListBox(false);
        formatBox.addItem( Resources.CONST.getString("report_html"), "html");
        formatBox.setSelectedIndex(0);
        return col;
    }

    @Override
    protected void createShareBox(obj4_report element) {
        // The share option always starts unchecked here.
        shareBox = new CheckBox( Resources.MSG.report_share());
        shareBox.setValue(false);
    }
    
    @Override
    protected void fillOutBox() {
        // Output codes are SCREEN, FILE and EMAIL; FOR_PRINT is not offered here.
        outBox.addItem(Resources.MSG.report_screen(), "" + SCREEN);
        outBox.addItem(Resources.MSG.report_file(), "" + FILE);
        outBox.addItem(Resources.MSG.report_email(), "" + EMAIL);
    }

	protected void addPeriodParam(int row, int col, String value) {
    	HorizontalPanel hp = createHorizontalPanel();
    	
    	dayBox = new ListBox();
    	dayBox.setStyleName("plainText");
    	// Items are added without a separate value, so each item's value is its own text; a saved
    	// count of "7" therefore matches index 6.
    	for (int i=1; i<=31; i++) {
    		dayBox.addItem(""+i);
    	}
    	// Restores a previously saved count; if the parameter is absent, empty or matches no item,
    	// the box keeps its default selection.
    	obj4_unidata param = findParam(PERIOD_COUNT);
    	if (param!=null) {
    		String day = param.getAttribute_value();
    		if (day!=null&&day.length()>0) {
    			for (int i=0; i<dayBox.getItemCount(); i++) {
    				if (day.equals(dayBox.getValue(i))) {
    					dayBox.setSelectedIndex(i);
    					break;
    				}
    			}
    		}
    	}

    	periodBox = new ListBox();
        periodBox.setStyleName("plainText");
        fillPeriodBox();
    	// value is the saved period code, compared against the string values that fillPeriodBox
    	// assigns.
    	if (value!=null&&value.length()>0) {
    		for (int i=0; i<periodBox.getItemCount(); i++) {
    			if (value.equals(periodBox.getValue(i))) {
    				periodBox.setSelectedIndex(i);
    				break;
    			}
    		}
    	}

    	hp.add(dayBox);
    	hp.add(periodBox);
    	
    	// Label and the combined count/unit panel take two consecutive columns starting at col.
    	paramsTable.setWidget(row, col++, createLabel( Resources.MSG.report_period_later()));
    	paramsTable.setWidget(row, col++, hp);
    	hp.setWidth("100%");
	}

	@Override
	protected void updateParams() {
    	super.updateParams();
    	// Stores the text of the selected item, for example "7", alongside the parameters the
    	// superclass collects.
    	params.put(PERIOD_COUNT, dayBox.getValue(dayBox.getSelectedIndex()));
	}

	@Override
	protected void fillPeriodBox() {
		// Only three units are offered, each with its Period constant converted to a string as the
		// value, which is the form addPeriodParam matches against.
		periodBox.addItem(getName(Period.DAY), Period.DAY+"");
		periodBox.addItem(getName(Period.MONTH), Period.MONTH+"");
		periodBox.addItem(getName(Period.YEAR), Period.YEAR+"");
	}

	
	@Override
	public void initButtons(Panel buttonsPanel) {
        saveButton = createButton( Resources.MSG.qr_save());
        buttonsPanel.add(saveButton);
        
        runButton = createButton( Resources.MSG.qr_exec());
        buttonsPanel.add(runButton);
        
        deleteButton = createButton( Resources.MSG.delete());
        buttonsPanel.add(deleteButton);

        cancelButton = createButton( Resources.MSG.cancel());
        buttonsPanel.add(cancelButton);

        // In read-only mode save and delete are disabled, while run and cancel stay usable.
        saveButton.setEnabled(editable);
        deleteButton.setEnabled(editable);
		
		buttonsPanel.add(createHelpButton("reports"));
	}
	
}
