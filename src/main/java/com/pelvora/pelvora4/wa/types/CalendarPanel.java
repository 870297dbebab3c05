/*
 * Lets the user pick a date. Each pick updates the label above the picker, fetches that day
 * through wa.n4Svc.getDay and opens it in an ElementEditor of kind "holiday". A button fetches the
 * holidays of the picked date's year, with or without weekends according to the checkbox, and
 * fills a table that stays hidden until the first successful load. The callback for a single day
 * is built once in the constructor and reused for every getDay request. The holiday request is
 * wrapped in showWait and hideWait, and hideWait runs on both success and failure.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.pelvora.pelvora4.types.obj4_holiday;
import com.pelvora.pelvora4.wa.client.BaseView;
import com.pelvora.pelvora4.wa.client.InnerPanel;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Collection;
import java.util.Date;

/**
 * Панель календаря: выбранный день открывается в ElementEditor, по кнопке выводится таблица праздников за год.
 */
public class CalendarPanel extends BaseView  implements InnerPanel {

	private Webadmin wa;

	/**
	 * Открывает полученный день в редакторе.
	 */
	private AsyncCallback<obj4_holiday>		callback;
	private Button						    gridButton;
	private CheckBox						weekendBox;
	/**
	 * Shared by the label above the picker and the date column of the holiday table, so both show
	 * the same long form with the weekday name.
	 */
	private DateTimeFormat				    format = DateTimeFormat.getFormat("dd MMMM, yyyy EEEE");
	/** Таблица праздников */
	private FlexTable 					    grid;
	private DatePicker						datePicker;
	
	/**
	 * Главный конструктор
	 *
	 * @param wa
	 */
	public CalendarPanel(Webadmin wa) {
		this.wa = wa;

		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setSpacing(5);
		
		datePicker = new DatePicker();
		datePicker.setStyleName("plainText");
		// Starting at today gives the year button a value to read before the user picks any date.
		datePicker.setValue(new Date());
		/** Надпись с выбранной датой */
		final Label text = createLabel(format.format(new Date()));
		/**
		 * При выборе даты обновляем надпись и открываем день в редакторе.
		 */
		datePicker.addValueChangeHandler(new ValueChangeHandler<Date>(){
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				// The label is updated before the request, so it changes even if loading the day
				// fails.
				Date date = event.getValue();
				text.setText(format.format(date));
				showDateEditor(date);
			}});
		vp.add(text);
		vp.add(datePicker);
		
		HorizontalPanel hp = createHorizontalPanel();
		gridButton = createButton(Resources.MSG.holiday_show());
		hp.add(gridButton);
		weekendBox = new CheckBox(Resources.MSG.holiday_withWeekend());
		weekendBox.addStyleName("plainText");
		hp.add(weekendBox);
		vp.add(hp);
		
		grid = new FlexTable();
		grid.setWidth("100%");
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setBorderWidth(1);
		// Hidden until the first successful holiday load, so an empty bordered table is never
		// shown.
		grid.setVisible(false);
		ScrollPanel scroll = new ScrollPanel(grid);
		scroll.setWidth("100%");
		scroll.setHeight("400px");
		vp.add(scroll);
		
		// Assigned in the constructor before the panel is shown, so it is ready before any date
		// change can reach showDateEditor.
		callback = new AsyncCallback<obj4_holiday>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(obj4_holiday result) {
				// A new editor is made for every day that is received, and null is passed as the
				// second argument to set.
				ElementEditor editor = new ElementEditor("holiday");
				editor.set(result, null);
			}
			
		};
				
		HorizontalPanel hpanel = new HorizontalPanel();
		hpanel.setWidth("100%");
		hpanel.add(vp);
		
		VerticalPanel helpPanel = new VerticalPanel();
		helpPanel.setSpacing(5);
		helpPanel.add(createHelpButton("holiday"));
		hpanel.add(helpPanel);

		initWidget(hpanel);
	}
	
	/**
	 * Запрашивает день с сервера и открывает его в редакторе.
	 *
	 * @param date
	 */
	private void showDateEditor(Date date){
		wa.n4Svc.getDay(date, callback);
	}

	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() == gridButton) {
			// Праздники за год выбранной даты; Date.getYear() отсчитывается от 1900
			showWait();
			wa.n4Svc.getHolidays(datePicker.getValue().getYear() + 1900, weekendBox.getValue(), new AsyncCallback<Collection<obj4_holiday>>(){
				public void onFailure(Throwable caught) {
					hideWait();
					new WebadminExceptionHandler(caught);
				}
				
				public void onSuccess(Collection<obj4_holiday> result) {
					// removeAllRows also clears the header row, so the header and table styles are
					// rebuilt on every load.
					grid.removeAllRows();
					
					grid.getRowFormatter().addStyleName(0, "elementTable_H");
					grid.addStyleName("elementTable_A");
					grid.setWidget(0, 0, createLabel(Resources.MSG.holiday_date()));
					grid.setWidget(0, 1, createLabel(Resources.MSG.holiday_dayType()));
					grid.setWidget(0, 2, createLabel(Resources.MSG.holiday_newType()));
					grid.setWidget(0, 3, createLabel(Resources.MSG.description()));
					int r = 1;
					
					for (obj4_holiday obj : result) {
						grid.setWidget(r, 0, createLabel(format.format(obj.getDate())));
						grid.setWidget(r, 1, createLabel(obj.getOriginal().toString()));
						// The new type cell is filled and marked eesChanged only when the
						// overridden type differs from the original one. Otherwise the cell is
						// left blank.
						if (obj.getOriginal() != obj.getOverrided()) {
							grid.setWidget(r, 2, createLabel(obj.getOverrided().toString()));
							grid.getCellFormatter().setStyleName(r, 2, "eesChanged");
						} else
							grid.setWidget(r, 2, createHTML("&nbsp;"));
						if (obj.getDescription() != null)
							grid.setWidget(r, 3, createLabel(obj.getDescription()));
						else
							grid.setWidget(r, 3, createHTML("&nbsp;"));
						r++;
					}
					grid.setVisible(true);
					hideWait();
				}
			});
		} 
		// Unlike AccountPanel, this passes every click on to BaseView, including clicks on
		// gridButton.
		super.onClick(event);
	}

}
