/*
 * Edits a job schedule through separate minute, hour, day, month and weekday controls and keeps a
 * six-field cron text, with seconds always 0, in step with them. Every change handler ends in
 * onChange, which rebuilds the expression with getCronExpr and shows it in the cron box unless the
 * combination is rejected. setCronExpression does the reverse, splitting a stored expression back
 * into the controls. Subclasses supply save, delete and cancel and read the result through
 * getJobName and getCronExpression. When the SystemAdmin role check fails, roleFailure locks the
 * inputs.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.RoleModel;

public abstract class AbstractSchedulerPanel extends BaseView implements ClickHandler, ChangeHandler {
    private static final String REPEATE_IN = Resources.MSG.schedule_repeat();
    private Button saveButton;
    protected TextBox nameField;
	private TextBox minuteField;
	private TextBox repMinuteField;
	private TextBox hourField;
	private TextBox repHourField;
	private TextBox dayField;
	private TextBox repDayField;
	private ListBox lastDayField;
	private ListBox monthField;
	private TextBox repMonthField;
	private ListBox weekField;
	private TextBox repWeekField;
	private ListBox lastWeekField;

	private Button delButton;

	private Button cancelButton;

    protected Webadmin wa;

	private TextBox cronField;

    private Button helpButton;

    /**
     * Builds the grid first and the buttons second, then runs the role check; roleFailure
     * dereferences the fields and buttons both earlier steps create, so checkRole must stay after
     * them.
     */
    public AbstractSchedulerPanel(Webadmin wa){
    	this.wa=wa;
    	VerticalPanel vp = new VerticalPanel();
    	vp.setVerticalAlignment(VerticalPanel.ALIGN_TOP);
        FlexTable grid = createGrid();
        vp.add(grid);
        HorizontalPanel hp = new HorizontalPanel();
        hp.setSpacing(4);
        initButtons(hp);
        vp.add(hp);
        checkRole(RoleModel.Role.SystemAdmin);
        initWidget(vp);
    }

    @Override
    protected void roleFailure() {
    	saveButton.setEnabled(false);
    	delButton.setEnabled(false);
    	nameField.setReadOnly(true);
    	minuteField.setReadOnly(true);
    	repMinuteField.setReadOnly(true);
    	hourField.setReadOnly(true);
    	repHourField.setReadOnly(true);
    	dayField.setReadOnly(true);
    	repDayField.setReadOnly(true);
    	lastDayField.setEnabled(false);
    	monthField.setEnabled(false);
    	repMonthField.setReadOnly(true);
    	weekField.setEnabled(false);
    	repWeekField.setReadOnly(true);
    	lastWeekField.setEnabled(false);
    	cronField.setReadOnly(true);
    }
 
    /**
     * Lays out one row per cron part: label in column 0, value in column 1, the repeat caption in
     * column 2, the step box in column 3 and, for days and weekdays, a special-option list in
     * column 4. Each value and step control registers this panel as its change handler, so any
     * edit regenerates the cron text; the name and cron boxes do not.
     */
    protected FlexTable createGrid() {
        FlexTable grid = new FlexTable();
        grid.addStyleName("plainText");
        grid.setCellPadding(0);
        grid.setCellSpacing(4);
        grid.setBorderWidth(0);
        
        int r=0;
        Label label = createLabel(Resources.MSG.schedule_taskName());
        label.setWordWrap(false);
		grid.setWidget(r, 0, label);
        nameField = createTextBox();
        nameField.setTitle(Resources.MSG.schedule_title());
        nameField.setWidth("100%");
        nameField.setMaxLength(100);
        grid.setWidget(r, 1, nameField);
        grid.getFlexCellFormatter().setColSpan(r, 1, 4);
        
        r++;grid.setWidget(r, 0, createLabel(Resources.MSG.schedule_runtime()));
        grid.getFlexCellFormatter().setColSpan(r, 0, 3);
        
        r++;grid.setWidget(r, 0, createLabel(Resources.MSG.schedule_minutes()));
        minuteField = createTextBox();
        minuteField.setWidth("40px");
        minuteField.addChangeHandler(this);
        grid.setWidget(r, 1, minuteField);
        label = createLabel(REPEATE_IN);
        label.setWordWrap(false);
		grid.setWidget(r, 2, label);
        repMinuteField = createTextBox();
        repMinuteField.setWidth("40px");
        // Step boxes take at most two digits (the weekday step one); getCronExpr appends them to
        // their part as "value/step".
        repMinuteField.setMaxLength(2);
        repMinuteField.addChangeHandler(this);
        grid.setWidget(r, 3, repMinuteField);
 
        r++;grid.setWidget(r, 0, createLabel(Resources.MSG.schedule_hours()));
        hourField = createTextBox();
        hourField.setWidth("40px");
        hourField.addChangeHandler(this);
        grid.setWidget(r, 1, hourField);
        grid.setWidget(r, 2, createLabel(REPEATE_IN));
        repHourField = createTextBox();
        repHourField.setWidth("40px");
        repHourField.setMaxLength(2);
        repHourField.addChangeHandler(this);
        grid.setWidget(r, 3, repHourField);

        r++;
        label = createLabel(Resources.MSG.schedule_days());
        label.setWordWrap(false);
        grid.setWidget(r, 0, label);
        dayField = createTextBox();
        dayField.setWidth("40px");
        dayField.addChangeHandler(this);
        grid.setWidget(r, 1, dayField);
        grid.setWidget(r, 2, createLabel(REPEATE_IN));
        repDayField = createTextBox();
        repDayField.setWidth("40px");
        repDayField.setMaxLength(2);
        repDayField.addChangeHandler(this);
        grid.setWidget(r, 3, repDayField);
        
        lastDayField = new ListBox();
        lastDayField.addStyleName("plainText");
        lastDayField.setVisibleItemCount(1);
        // Option order matters: getCronExpr and setCronExpression treat index 1 as the last day
        // ("L") and index 2 as the nearest-workday suffix ("W").
        lastDayField.addItem("");
        lastDayField.addItem(Resources.MSG.schedule_lastDay());
        lastDayField.addItem(Resources.MSG.schedule_workDay());
        grid.setWidget(r, 4, lastDayField);
        lastDayField.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Choosing the last day clears and locks the day and step boxes, because
				// getCronExpr replaces the day with a bare "L" and ignores its step; any other
				// choice unlocks them, and then the shared handler rebuilds the expression.
				if (lastDayField.getSelectedIndex()==1){
					dayField.setText("");dayField.setReadOnly(true);
					repDayField.setText("");repDayField.setReadOnly(true);
				}else{
					dayField.setReadOnly(false);
					repDayField.setReadOnly(false);
				}
				AbstractSchedulerPanel.this.onChange(event);
			}
		});
        
        r++;grid.setWidget(r, 0, createLabel(Resources.MSG.schedule_months()));
        monthField = new ListBox();
        monthField.addStyleName("plainText");
        // Each option's value is the cron token, and month items sit at the index equal to their
        // number, which setCronExpression relies on when it selects a month by parsing it.
        monthField.addItem("", "*"); // All
        monthField.addItem(Resources.MSG.january(), "1");
        monthField.addItem(Resources.MSG.february(), "2");
        monthField.addItem(Resources.MSG.march(), "3");
        monthField.addItem(Resources.MSG.april(), "4");
        monthField.addItem(Resources.MSG.may(), "5");
        monthField.addItem(Resources.MSG.june(), "6");
        monthField.addItem(Resources.MSG.july(), "7");
        monthField.addItem(Resources.MSG.august(), "8");
        monthField.addItem(Resources.MSG.september(), "9");
        monthField.addItem(Resources.MSG.october(), "10");
        monthField.addItem(Resources.MSG.november(), "11");
        monthField.addItem(Resources.MSG.december(), "12");
        monthField.addChangeHandler(this);
        grid.setWidget(r, 1, monthField);
        grid.setWidget(r, 2, createLabel(REPEATE_IN));
        repMonthField = createTextBox();
        repMonthField.setWidth("40px");
        repMonthField.setMaxLength(2);
        repMonthField.addChangeHandler(this);
        grid.setWidget(r, 3, repMonthField);
        
        r++;grid.setWidget(r, 0, createLabel(Resources.MSG.schedule_dayweek()));
        weekField = new ListBox();
        weekField.addStyleName("plainText");
        weekField.addItem("", "*"); // All Days of week
        weekField.addItem(Resources.MSG.monday(), "MON");
        weekField.addItem(Resources.MSG.tuesday(), "TUE");
        weekField.addItem(Resources.MSG.wednesday(), "WED");
        weekField.addItem(Resources.MSG.thursday(), "THU");
        weekField.addItem(Resources.MSG.friday(), "FRI");
        weekField.addItem(Resources.MSG.saturday(), "SAT");
        weekField.addItem(Resources.MSG.sunday(), "SUN");
        weekField.addChangeHandler(this);
        grid.setWidget(r, 1, weekField);
        grid.setWidget(r, 2, createLabel(REPEATE_IN));
        repWeekField = new TextBox();
        repWeekField.addStyleName("plainText");
        repWeekField.setWidth("40px");
        repWeekField.setMaxLength(1);
        repWeekField.addChangeHandler(this);
        grid.setWidget(r, 3, repWeekField);

        lastWeekField = new ListBox();
        lastWeekField.addStyleName("plainText");
        lastWeekField.setVisibleItemCount(1);
        // Index 1 appends "L" to the chosen weekday, or becomes a lone "L" when no weekday is
        // chosen.
        lastWeekField.addItem("");
        lastWeekField.addItem(Resources.MSG.schedule_lastDayInMonth());
        lastWeekField.addChangeHandler(this);
        grid.setWidget(r, 4, lastWeekField);
        
        r++;grid.setWidget(r, 0, createLabel(Resources.MSG.schedule_cron()));
        // Typing here directly triggers no rebuild and is not parsed back into the other controls.
        cronField = createTextBox();
        cronField.setWidth("150px");
        grid.setWidget(r, 1, cronField);
        grid.getFlexCellFormatter().setColSpan(r, 1, 2);
        return grid;
    }
    
    protected String getJobName(){
    	return nameField.getText();
    }

	/**
	 * Builds "second minute hour day month weekday" from the controls, or returns null after an
	 * alert when the day settings cannot be combined. An empty minute becomes 0, an empty hour or
	 * day becomes "*", and each non-empty step is appended as "/step". Example: minute 30, hour 2,
	 * weekday MON and the rest empty give "0 30 2 ? * MON"; everything empty gives "0 0 * * * ?".
	 */
	private String getCronExpr() {
		String second="0", rep;
		String minute = minuteField.getText();
		if (minute == null || minute.trim().length()==0){
			minute = "0";
		}		
		rep = repMinuteField.getText();
		if (rep != null && rep.trim().length()>0){
			minute = minute + "/"+rep;
		}
		
		String hour = hourField.getText();
		if (hour == null || hour.trim().length()==0){
			hour = "*";
		}
		rep = repHourField.getText();
		if (rep != null && rep.trim().length()>0){
			hour = hour + "/"+rep;
		}
		
		String day = dayField.getText();
		if (day == null || day.trim().length()==0){
			day = "*";
		}
		if (lastDayField.getSelectedIndex()==1){
			day = "L";
		} else if (lastDayField.getSelectedIndex()==2){
			if ("*".equals(day)){
				Window.alert(Resources.MSG.schedule_dayNotSpecified());
				return null;
			}
			day = day+"W";
		}
		// A last-day "L" never takes a step.
		if (!"L".equals(day)){
			rep = repDayField.getText();
			if (rep != null && rep.trim().length()>0){
				day = day + "/"+rep;
			}
		}
		
		String month = monthField.getValue(monthField.getSelectedIndex());
		rep = repMonthField.getText();
		if (rep != null && rep.trim().length()>0){
			month = month + "/"+rep;
		}

		String week = weekField.getValue(weekField.getSelectedIndex());
		if (lastWeekField.getSelectedIndex()==1){
			if ("*".equals(week)){
				week = "L";
			}else{
				week = week + "L";
			}
		}
		rep = repWeekField.getText();
		if (rep != null && rep.trim().length()>0){
			week = week + "/"+rep;
		}
		
		// A concrete weekday with no day of month turns the day into "?", e.g. day "*" with
		// weekday "MON".
		if ((day.equals("*") || day.length()==0) && week.length()>0 && !"*".equals(week) && !"?".equals(week)){
			day = "?";
		}
		// At most one of day and weekday may be concrete: when both are "*", the weekday becomes
		// "?"; when both are concrete, e.g. day 5 with MON, the user is alerted and null is
		// returned, so onChange leaves the previous cron text in place.
		if ("*".equals(day) || "?".equals(day) || "*".equals(week) || "?".equals(week)){
			if ("*".equals(day)){
				if ("*".equals(week)){
					week = "?";
				}else{
					day = "?";
				}
			}
		}else{
			Window.alert(Resources.MSG.schedule_errorDayMonthDayWeek());
			return null;
		}
		
		return second+" "+minute+" "+hour+" "+day+" "+month+" "+week;
	}
	
	/**
	 * Returns the cron box text, which may have been typed by hand rather than generated.
	 */
	protected String getCronExpression() {
		return cronField.getText();
	}
    
    protected void setCronExpression(String expr) {
		if (expr==null)return;
		String[] cron = expr.split(" ");
		minuteField.setText("");
		repMinuteField.setText("");
		String[] minute = cron[1].split("/");
    	if (!"*".equals(minute[0])){
    		minuteField.setText(minute[0]);
    	}
    	if (minute.length>1){repMinuteField.setText(minute[1]);}
    	hourField.setText("");
    	repHourField.setText("");
		String[] hour = cron[2].split("/");
    	if (!"*".equals(hour[0])){
    		hourField.setText(hour[0]);
    	}
    	if (hour.length>1){repHourField.setText(hour[1]);}
    	
    	dayField.setText("");
    	repDayField.setText("");
		lastDayField.setSelectedIndex(0);
		String[] day = cron[3].split("/");
		// Any "L" in the day selects the last-day option and leaves the day and step boxes empty;
		// otherwise a "W" selects the workday option and is stripped from the number.
		if (day[0].contains("L")){
			lastDayField.setSelectedIndex(1);
		}else{
			if (day[0].contains("W")){
				lastDayField.setSelectedIndex(2);
			}
			if (!"*".equals(day[0])){
	    		dayField.setText(day[0].replace("W", ""));
	    	}
	    	if (day.length>1){repDayField.setText(day[1]);}
		}

		monthField.setSelectedIndex(0);
    	repMonthField.setText("");
		String[] month = cron[4].split("/");
    	if (!"*".equals(month[0]) && month[0].length()>0){
    		// Works because month option i holds month number i; a non-numeric month makes
    		// parseInt throw NumberFormatException.
    		monthField.setSelectedIndex(Integer.parseInt(month[0]));
    	}
    	if (month.length > 1){repMonthField.setText(month[1]);}
    	
    	weekField.setSelectedIndex(0);
    	repWeekField.setText("");
    	lastWeekField.setSelectedIndex(0);
		String[] week = cron[5].split("/");
		// Any L selects the last-in-month option. The weekday before the L is still selected.
		if (week[0].contains("L")){
			lastWeekField.setSelectedIndex(1);
		}
		if (!"*".equals(week[0]) && !"?".equals(week[0]) && week[0].length()>0){
			// Strips the L and selects the option whose value matches, e.g. "FRIL" selects Friday;
			// an unmatched token such as a lone "L" leaves the blank option selected.
			String w = week[0].replace("L", "");
	    	for (int i=0;i<weekField.getItemCount();i++){
	    		if (weekField.getValue(i).equals(w)){
	    			weekField.setSelectedIndex(i);
	    			break;
	    		}
	    	}
    	}
    	if (week.length > 1){repWeekField.setText(week[1]);}
		// The box shows the given text as it is, not a regenerated form.
		cronField.setText(expr);
	}

    /**
     * Compares the event source with each button in turn. Save, delete and cancel go to the
     * subclass hooks, and help opens a path taken from the message resources in a new resizable
     * window.
     */
    public void onClick(ClickEvent event) {
		if (event.getSource()==saveButton){
        	addJob();
        }
		if (event.getSource()==delButton){
        	deleteJob();
        }
		if (event.getSource()==cancelButton){
        	cancel();
        }
		if (event.getSource()==helpButton){
			Window.open("/webadmin/"+Resources.MSG.schedule_cron_help(), "_blank", "resizable=1,scrollbars=1");
        }
	}

    /**
     * A null result from getCronExpr keeps the last accepted cron text on screen.
     */
    public void onChange(ChangeEvent event) {
    	String cron = getCronExpr();
    	if (cron != null){
    		cronField.setText(cron);
    	}
	}

	protected abstract void cancel();
	protected abstract void deleteJob();
	protected abstract void addJob();

	/**
	 * Creates the buttons that onClick compares against and that roleFailure disables, so it must
	 * run before the role check.
	 */
	public void initButtons(Panel panel) {
        saveButton = createButton(Resources.MSG.save());
        panel.add(saveButton);
        delButton = createButton(Resources.MSG.delete());
        panel.add(delButton);
        cancelButton = createButton(Resources.MSG.cancel());
        panel.add(cancelButton);
        helpButton = createButton(Resources.MSG.help());
        panel.add(helpButton);
        panel.add(createHelpButton("reportSheduler"));
	}
}
