package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.ui.Panel;

/**
 * Панель, содержащая множество виджетов.
 */
public interface InnerPanel {
	/**
	 * Создание вложенных виджетов.
	 * 
	 * @param vp
	 */
	public void initControls(Panel vp);
}
