package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.pelvora.pelvora4.wa.client.HelpButton;
import com.pelvora.pelvora4.wa.client.PelvoraDialog;

/**
 * Базовый класс редактора с кнопками "Применить", "Обновить" и "Отмена".
 */
abstract public class AbstractSpecificEditor extends PelvoraDialog {
	/** Кнопка применить */
	protected Button applyButton;
	/** Кнопка обновить */
	protected Button refreshButton;
	/** Кнопка отмена */
	protected Button cancelButton;
	/** Прокручиваемая область с содержимым редактора. */
	protected ScrollPanel scroller;
	/**
	 * Created in init() before the first refresh(), so subclasses can show it while loading.
	 */
	protected Image loadingImage;

	/**
	 * Строит окно редактора: кнопки, область содержимого, и выполняет первое обновление.
	 */
	public void init() {
		DockPanel main = new DockPanel();
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		
		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_CENTER);
		hPanel.setSpacing(5);
		applyButton = createButton(Resources.MSG.apply());
		hPanel.add(applyButton);
		
		refreshButton = createButton(Resources.MSG.refresh());
		hPanel.add(refreshButton);
		
		cancelButton = createButton(Resources.MSG.cancel());
		hPanel.add(cancelButton);
		
		// The default getHelpId() returns null, so subclasses get a help button only by overriding
		// it.
		String helpId = getHelpId();
		if (helpId != null)
			hPanel.add(new HelpButton(helpId));
		
		main.add(hPanel, DockPanel.SOUTH);
		
		scroller = new ScrollPanel();
		scroller.setSize("600px", "300px");
		
		loadingImage = new Image("/images/loading.gif");
		
		// Runs after scroller and loadingImage exist, because a subclass's refresh() may use them.
		// It runs before the panels are attached, so anything it fills in synchronously is already
		// there when the dialog first shows.
		refresh();
		
		main.add(scroller, DockPanel.CENTER);
		add(main);
	}

	/**
	 * Идентификатор справки; при null кнопка справки не добавляется.
	 * 
	 * @return String
	 */
	protected String getHelpId() {
		return null;
	}
	
	abstract protected Grid createGrid();
	
	@Override
	public void onClick(ClickEvent event) {
		// Matches by widget identity. Clicks from any other source are ignored.
		if (event.getSource() == cancelButton)
			hide();
		else if (event.getSource() == refreshButton)
			refresh();
		else if (event.getSource() == applyButton)
			apply();
	}

	/**
	 * Вызывается по кнопке "Применить"; по умолчанию ничего не делает.
	 */
	protected void apply() {
	}
	
	/**
	 * Обновляет содержимое редактора.
	 */
	abstract protected void refresh();
}
