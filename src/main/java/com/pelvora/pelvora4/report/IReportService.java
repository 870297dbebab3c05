package com.pelvora.pelvora4.report;

import java.util.Collection;
import java.util.Map;

/**
 * Функци отчетов
 * 
 * 
 */
public interface IReportService {

	/**
	 * Имя отчета
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * Название отчета на конкретном языке
	 * 
	 * @param locale
	 * @return
	 */
	public String getName(String locale);

	/**
	 * Описание содержимого отчета
	 * 
	 * @param locale
	 * @return
	 */
	public String getDescription(String locale);

	/**
	 * Идентификатор отчета (класс)
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * Сделать отчет
	 * 
	 * @param map
	 *            входные параметры
	 * @param format
	 *            формат вывода
	 * @return сгенерированный отчет
	 * @throws Exception
	 */
	public byte[] getReport(Map<String, Object> map, String format) throws Exception;

	/**
	 * Возвращает ключи параметров, требуемых отчётом. По подробности параметров, см. {@link ReportServiceFactory}.
	 * 
	 * @return
	 */
	public Collection<String> getParams();

	/**
	 * Возвращает список форматов, поддерживаемых отчетом.
	 * 
	 * @return
	 */
	public String[] getFormats();
}
