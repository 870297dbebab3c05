/*
 * Lists event log records in a paged grid with filters for time range, key, owner and message
 * text, and opens an EventsEditor for a chosen row. createControlPanel builds the filter widgets
 * and fills the key and owner lists from the server; any change to them calls loadRecords(1),
 * which turns the current filter state into one where string for the inherited loadRecords(offset,
 * where). The loaded page arrives in updateTable, which keeps it in elements so showEditor can map
 * a row back to its record. resetControls restores the default filter of the last hour.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public class EventsView extends AbstractView {
    /**
     * Positions of the entries added to periodBox, in the same order; the sixth entry, all events,
     * has no constant and leaves the time condition out.
     */
    private static final int FILTR_HOUR = 0;
    private static final int FILTR_DAY = 1;
    private static final int FILTR_WEEK = 2;
    private static final int FILTR_MONTH = 3;
    private static final int FILTR_PERIOD = 4;
    
	/**
	 * Created on the first showEditor call and reused afterwards.
	 */
	private EventsEditor eventsEditor;
	private ListBox periodBox;
    private DateBox beginDateBox;
    private DateBox endDateBox;
    private HorizontalPanel periodPanel;

	private ListBox keyBox;
	private ListBox ownerBox;

	private TextBox findField;

    private Button resetButton;

    /**
     * Records of the page currently shown, in grid order starting at row 1; null until the first
     * page arrives.
     */
    private List<obj4_unidata> elements;
    
	public EventsView(int kind,Webadmin webadmin) {
		super(kind);
        webadmin.mainHeader.setText(Resources.MSG.alarmManager_eventsView());
	}

	protected Grid createGrid() {
		// One header row plus getRowsInPage data rows, with five columns matching the fields
		// written by updateTable.
		Grid grid = new PelvoraGrid(getRowsInPage() + 1, 5);

		grid.setWidget(0, 0, createBoldLabel(Resources.MSG.events_when()));
		grid.setWidget(0, 1, createBoldLabel(Resources.MSG.events_key()));
		grid.setWidget(0, 2, createBoldLabel(Resources.MSG.events_owner()));
		grid.setWidget(0, 3, createBoldLabel(Resources.MSG.events_element()));
		grid.setWidget(0, 4, createBoldLabel(Resources.MSG.events_message()));

		grid.getRowFormatter().addStyleName(0, "elementTable_H");
		grid.addStyleName("elementTable_A");

		grid.setWidth("100%");

		grid.setCellPadding(2);
		grid.setCellSpacing(0);
		grid.setBorderWidth(0);
		grid.addStyleName("plainText");

		return grid;
	}

	protected void updateTable(Vector<? extends obj4> elements) {
        int row = 1;
        // Keeping the page lets showEditor find the record behind a chosen row.
        this.elements=(List<obj4_unidata>)elements;
		for (obj4_unidata u : this.elements) {
			grid.setWidget(row, 0, createHTML(escape(u.getAttribute_name())));
			grid.setWidget(row, 1, createHTML(escape(u.getMod_key())));
			grid.setWidget(row, 2, createHTML(escape(u.getMod_name())));
			grid.setWidget(row, 3, createHTML(u.getId() == 0 ? "&nbsp;" : u.getId()
					+ ""));
			// The value goes through truncate with a limit of 65 before escaping, so entities
			// added by escaping don't count toward that limit.
			grid.setWidget(row, 4, createHTML(escape(truncate(u.getAttribute_value(), 65))));

            row++;
		}

		// Rows left after the last record are cleared so a shorter page doesn't keep rows from the
		// previous one; with 20 rows per page and 7 records, rows 8 to 20 are emptied.
		for (; row <= getRowsInPage(); row++) {
			for (int cell = 0; cell < 5; cell++) {
				grid.clearCell(row, cell);
			}
		}

	}

	/**
	 * Null passes through as null; any other text has its HTML special characters escaped.
	 */
	private static String escape(String s) {
		return s == null ? null : SafeHtmlUtils.htmlEscape(s);
	}

	protected void showEditor(int row) {
		// Out-of-range rows, and calls before any page has loaded, are ignored.
		if (row >= 0 && elements != null && row < elements.size()) {
            obj4 u = elements.get(row);
            if (eventsEditor == null) {
                eventsEditor = new EventsEditor(Resources.MSG.alarmManager_eventsView());
            }

            eventsEditor.set(u);
        }
	}
    
    protected void loadRecords(int offset) {
        int i = periodBox.getSelectedIndex();
        // Timestamps in the where string use this fixed-width format with the year first, so later
        // times also compare greater as strings.
        DateTimeFormat dateFormater = DateTimeFormat.getFormat("yyyyMMddHHmmss");
        String where = null;
        switch(i) {
            case FILTR_HOUR:
                where = "ts > '"+dateFormater.format(new Date(System.currentTimeMillis()-3600000L))+"'";
                break;
            case FILTR_DAY:
                where = "ts > '"+dateFormater.format(new Date(System.currentTimeMillis()-86400000L))+"'";
                break;
            case FILTR_WEEK:
                where = "ts > '"+dateFormater.format(new Date(System.currentTimeMillis()-604800000L))+"'";
                break;
            case FILTR_MONTH:
                where = "ts > '"+dateFormater.format(new Date(System.currentTimeMillis()-2592000000L))+"'";
                break;
            case FILTR_PERIOD:
                // A custom period only filters when both dates are set; otherwise, and for the all
                // entry, where stays null and no time condition is added.
                if((beginDateBox.getValue()!=null) && (endDateBox.getValue()!=null)) {
                    where = "ts between '"+dateFormater.format(beginDateBox.getValue())+"' and '"+dateFormater.format(endDateBox.getValue())+"'";                
                }
                break;
        }
        String owner = null;
        // Index 0 is the blank entry added in createControlPanel, so it means no owner filter; a
        // chosen value has single quotes doubled before it is placed in quotes.
        if(ownerBox.getSelectedIndex()>0) {
            owner = ownerBox.getValue(ownerBox.getSelectedIndex()).replace("'", "''");
        }
        // Each later condition is joined with and when where already holds one, otherwise it
        // starts where; the order is time, owner, key, then message text. For example, last day
        // with key ALARM gives ts > '…' and ekey='ALARM'.
        if(owner!=null) {
            if(where!=null) {
                where += " and owner='"+owner+"'";
            }
            else {
                where = "owner='"+owner+"'";
            }
        }
        String key = null;
        // Same rule as the owner list: index 0 leaves the key unfiltered.
        if(keyBox.getSelectedIndex()>0) {
            key = keyBox.getValue(keyBox.getSelectedIndex()).replace("'", "''");
        }
        if(key!=null) {
            if(where!=null) {
                where += " and ekey='"+key+"'";
            }
            else {
                where = "ekey='"+key+"'";
            }
        }
        String findText = findField.getText();
        // Text of only whitespace adds no condition, but non-blank text is used untrimmed inside
        // like '%…%'.
        if(findText!=null&&findText.trim().length()>0) {
            // quotes in the search text are doubled so they stay inside the SQL literal
            findText = findText.replace("'", "''");
            if(where!=null) {
                where += " and message like '%"+findText+"%'";
            }
            else {
                where = "message like '%"+findText+"%'";
            }
        }
        // where is null when no filter applies.
        loadRecords(offset,where);
    }
    
    protected Widget createControlPanel() {
        HorizontalPanel panel = createHorizontalPanel();

        panel.add(createLabel(Resources.MSG.events_showPeriod()));        

        // Shared by the period, key and owner lists: it shows the date boxes only while the custom
        // period is selected, then reloads from offset 1.
        ChangeHandler changeHandler = new ChangeHandler() {
            public void onChange(ChangeEvent event) {
                periodPanel.setVisible(periodBox.getSelectedIndex()==FILTR_PERIOD);
                loadRecords(1);
            }
        };
        
        periodBox = new ListBox(false);
        periodBox.addItem(Resources.MSG.events_lastHour());
        periodBox.addItem(Resources.MSG.events_lastDay());
        periodBox.addItem(Resources.MSG.events_lastWeek());
        periodBox.addItem(Resources.MSG.events_lastMonth());
        periodBox.addItem(Resources.MSG.events_period());
        periodBox.addItem(Resources.MSG.events_all());
        periodBox.setStyleName("plainText");
        periodBox.addChangeHandler(changeHandler);
        panel.add(periodBox);
        
        periodPanel = new HorizontalPanel();
        periodPanel.setSpacing(0);
        periodPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        
        ValueChangeHandler<Date> dateHandler = new ValueChangeHandler<Date>() {

            public void onValueChange(ValueChangeEvent<Date> event) {
                loadRecords(1);
            }
            
        };
        
        periodPanel.add(createHTML(Resources.MSG.events_from()));

        DateTimeFormat dateFormat = DateTimeFormat.getMediumDateTimeFormat();
        beginDateBox = new DateBox();
        // The custom period starts as the last hour up to now, the same span as the default last
        // hour entry.
        beginDateBox.setValue(new Date(System.currentTimeMillis()-3600000L));
        beginDateBox.setFormat(new DateBox.DefaultFormat(dateFormat));
        beginDateBox.addValueChangeHandler(dateHandler);
        beginDateBox.setStyleName("plainText");
        periodPanel.add(beginDateBox);
        
        periodPanel.add(createHTML(Resources.MSG.events_on()));

        endDateBox = new DateBox();
        endDateBox.setValue(new Date());
        endDateBox.setFormat(new DateBox.DefaultFormat(dateFormat));
        endDateBox.addValueChangeHandler(dateHandler);
         endDateBox.setStyleName("plainText");

        periodPanel.add(endDateBox);

        // Hidden at start because periodBox begins on its first entry.
        periodPanel.setVisible(false);                
        
        panel.add(periodPanel);

        HorizontalPanel panel2 = createHorizontalPanel();          
        panel2.add(createLabel(Resources.MSG.events_filter()));

        panel2.add(createLabel(Resources.MSG.events_filterkey()));
        keyBox = new ListBox();
        keyBox.setStyleName("plainText");
        keyBox.addItem("");
        keyBox.addChangeHandler(changeHandler);
        
        panel2.add(keyBox);

        panel2.add(createLabel(Resources.MSG.events_filterowner()));
        ownerBox = new ListBox();
        ownerBox.setStyleName("plainText");
        ownerBox.addItem("");
        ownerBox.addChangeHandler(changeHandler);
        panel2.add(ownerBox);

        panel2.add(createLabel(Resources.MSG.events_find()));

        findField = createTextBox();
        findField.setWidth("100px");
        findField.setTitle(Resources.MSG.events_findtitle());
        findField.addKeyPressHandler(new KeyPressHandler() {
            public void onKeyPress(KeyPressEvent event) {
                // Only Enter reloads; typing alone doesn't start a query.
                if(event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
                    loadRecords(1);
                }
            }
            
        });
        
        panel2.add(findField);
        
        resetButton = createButton(Resources.MSG.events_reset(),Resources.MSG.events_resettitle());
        panel2.add(resetButton);

        // Both lists fill asynchronously with the distinct owner and ekey values for log, appended
        // after the blank entry; a failure goes to WebadminExceptionHandler and leaves that list
        // with only the blank entry.
        Webadmin.getInstance().n4Svc.getDistinctValues("log", "owner", new AsyncCallback<Vector<String>>() {
            public void onFailure(Throwable caught) {
                new WebadminExceptionHandler(caught);
            }

            public void onSuccess(Vector<String> result) {
                for (String item : result) {
                    ownerBox.addItem(item);
                }
            }
       }); 
        
        Webadmin.getInstance().n4Svc.getDistinctValues("log", "ekey", new AsyncCallback<Vector<String>>() {
            public void onFailure(Throwable caught) {
                new WebadminExceptionHandler(caught);
            }

            public void onSuccess(Vector<String> result) {
                for (String item : result) {
                    keyBox.addItem(item);
                }
            }
        }); 
        
        VerticalPanel vpanel = new VerticalPanel();
        vpanel.add(panel);
        vpanel.add(panel2);

        return vpanel;
    }
    
    /**
     * Returns every filter to its starting state, the last hour with no key, owner or text, and
     * reloads from offset 1; the date boxes keep their current values.
     */
    private void resetControls() {
        periodBox.setSelectedIndex(0);
        periodPanel.setVisible(false);
        keyBox.setSelectedIndex(0);
        ownerBox.setSelectedIndex(0);
        findField.setText(null);
        loadRecords(1);
    }

	/**
	 * Only the reset button is handled here; every other click source goes to the superclass.
	 */
	public void onClick(ClickEvent event) {
        if (event.getSource() == resetButton) {
            resetControls();
        }
        else {
            super.onClick(event);
        }
	}
}
