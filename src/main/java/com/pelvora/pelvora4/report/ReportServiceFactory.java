package com.pelvora.pelvora4.report;

import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_report;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Фабрика отчетов
 * 
 * 
 */
public interface ReportServiceFactory
{

	/**
	 * Параметр {@link String} периода, за который формируется отчет.
	 */
	public static final String PERIOD  = "period";

	/**
	 * Параметр {@link String}. Дата начала отчета.
	 */
	public static final String START_DATE = "startDate";

	/**
	 * Параметр {@link String}. Дата конца отчета.
	 */
	public static final String END_DATE = "endDate";

	/**
	 * Параметр {@link Integer}. Список идентификаторов групп контрактов
	 */
	public static final String CONTRACT_GROUP_ID = "contractGroupId";

	/**
	 * Параметр {@link Integer}. Список идентификаторов договоров
	 */
	public static final String CONTRACT_ID = "contractId";

	/**
	 * Параметр {@link Integer}. Список идентификаторов лицевых счетов
	 */
	public static final String ACCOUNT_ID = "accountId";

	/**
	 * Параметр {@link Integer}. Список идентификаторов сервисов
	 */
	public static final String SERVICE_ID = "serviceId";

	/**
	 * Параметр {@link Integer}. Список идентификаторов счетчиков
	 */
	public static final String ACCTUNIT_ID = "acctunitId";

	/**
	 * Параметр {@link Integer}. Список идентификаторов тарифных планов
	 */
	public static final String TARIFF_ID = "tariffId";

	/**
	 * Параметр {@link String}. Список IP-адресов, которые идентифицируют собственную часть сети
	 */
	public static final String LOCAL_IP = "localIp";

	/**
	 * Параметр {@link String}. Список IP-адресов, которые идентифицируют удаленную часть сети
	 */
	public static final String REMOTE_IP = "remoteIp";

	/**
	 * Параметр {@link String}. Список IP-протоколов
	 */
	public static final String PROTOCOL = "protocol";

	/**
	 * Параметр {@link String}. Идентификатор агрегатора протоколов
	 */
	public static final String PROTOCOL_AGR = "protocolAgr";

	/**
	 * Параметр {@link Integer}. Идентификатор источника, с которого снимается трафик.
	 */
	public static final String DATASOURCE = "datasource";

	/**
	 * Параметр {@link String}. Число записей в отчёте
	 */
	public static final String RECORD_COUNT = "recordCount";

	/**
	 * Параметр {@link String}. Параметр сортировки
	 */
	public static final String ORDER = "orderBy";

	/**
	 * Параметр {@link String}. Текущая локаль пользователя
	 */
	public static final String LOCALE = "locale";
	
	/**
	 * Parameter key for a total report, kept beside the other map keys. Its value type is not
	 * defined here, so every report that reads it must agree on that type.
	 */
	public static final String TOTAL_REPORT = "totalReport";

	/**
	 * Константы с маркировками способоа получения отчёта:
	 * <ul>
	 * <li>SCREEN &ndash; получение отчёта для отображения на экране;
	 * <li>FOR_PRINT &ndash; получение отчёта, который может быть отправлен на печать;
	 * <li>FILE &ndash; получение отчёта для сохранения в файл;
	 * <li>EMAIL &ndash; получение отчёта для отправки по электронной почте.
	 * </ul>
	 */
	public static final int SCREEN = 0, FOR_PRINT = 1, FILE = 2, EMAIL = 3; 

	/**
	 * Список отчетов
	 * 
	 * @param type
	 * @return
	 * @throws PelvoraException
	 * @throws IOException
	 */
	public List<obj4_report> getReports(String type) throws PelvoraException, IOException;

	/**
	 * Возвращает список доступных классов отчётов
	 * 
	 * @param serviceId
	 * @return
	 * @throws PelvoraException
	 * @throws IOException
	 */
	public Map<String, String> getReportServices(String serviceId) throws PelvoraException, IOException;

	/**
	 * Возвращает класс отчётов по его идентификатору
	 * 
	 * @param id
	 * @return
	 * @throws PelvoraException
	 * @throws IOException
	 */
	public IReportService getReportService(String id) throws PelvoraException, IOException;

	/**
	 * Возвращает список параметров, обрабатываемых конкретным отчётом.
	 * 
	 * @param id
	 *            идентификатор отчёта
	 * @return
	 * @throws PelvoraException
	 * @throws IOException
	 */
	public Collection<String> getReportParams(String id) throws PelvoraException, IOException;

	/**
	 * Возвращает список форматов, в которых доступен конкретный отчёт.
	 * 
	 * @param id
	 *            идентификатор отчёта
	 * @return
	 * @throws PelvoraException
	 * @throws IOException
	 */
	public String[] getReportFormats(String id) throws PelvoraException, IOException;

	/**
	 * Добавляем новый отчет в хранилище
	 * 
	 * @param o
	 * @return
	 * @throws PelvoraException
	 * @throws IOException
	 */
	public obj4_report addReport(obj4_report o) throws PelvoraException, IOException;

	/**
	 * Returns the objects of the elementType collection (for example "contract" or "acctunit")
	 * that match query, keeping only result positions minRange to maxRange, counted from 1.
	 * Callers should not rely on the key type or on any order, since only Map is promised.
	 */
	public Map<Object, ? extends obj4> getObjCollection(String query, int minRange, int maxRange, String elementType) throws Exception;

	/**
	 * Looks up objects of the elementType collection by an array of ids. Ids that are not found
	 * are skipped, so the list may hold fewer entries than ids given. Callers should not assume
	 * positions line up with the ids array.
	 */
	public List<? extends obj4> getObjectList(int[] ids, String elementType) throws Exception;

	/**
	 * Returns the elementType objects (for example "account" or "service") of the contract
	 * contractId that match query, keeping only result positions minRange to maxRange, counted
	 * from 1.
	 */
	public Map<Object, ? extends obj4> getContractElements(String query, int contractId, int minRange, int maxRange, String elementType) throws Exception;

	/**
	 * The group counterpart of getContractElements: same arguments and same map result, but
	 * groupId names a contract group and the elements of all its contracts are returned. Keep
	 * both signatures in step when changing either.
	 */
	public Map<Object, ? extends obj4> getGroupElements(String query, int groupId, int minRange, int maxRange, String elementType) throws Exception;

	/**
	 * Возвращает список транзакций (проводок) лицевого счёта за период
	 * 
	 * @param oId
	 *            идентификатор лицевого счёта
	 * @param date
	 *            начальная дата
	 * @param endDate
	 *            конечная дата
	 * @return
	 * @throws Exception
	 */
	public List<AccntEntry> getAccountTransactions(int oId, Date date, Date endDate) throws Exception;

	/**
	 * Возвращает состояние лицевого счёта на день date.
	 * 
	 * @param oId
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public double getAccountBalance(int oId, Date date) throws Exception;

	/**
	 * Извлечь отчет
	 * 
	 * @param rep
	 * @return
	 * @throws Exception
	 */
	public byte[] genReport(obj4_report rep) throws Exception;

	/**
	 * Определяет тип данных, в которых содержится отчет.
	 * 
	 * @param format
	 * @return
	 */
	public String getContentType(String format);

	/**
	 * Сохранить отчет
	 * 
	 * @param report
	 * @throws IOException
	 */
	public void saveReport(obj4_report report) throws IOException;

	/**
	 * Удалить отчет
	 * 
	 * @param report
	 * @throws IOException
	 */
	public void deleteReport(obj4_report report) throws IOException;

	/**
	 * Возвращает загруженный отчет по идентификатору
	 * 
	 * @param reportId
	 * @return
	 * @throws IOException
	 */
	public obj4_report getReport(int reportId) throws IOException;

	/**
	 * Возвращает загруженный отчет по идентификатору
	 * 
	 * @param reportId
	 * @return
	 * @throws IOException
	 */
	public obj4_report getReport(String reportId) throws IOException;

	/**
	 * Возвращает список заданий
	 * 
	 * @return
	 */
	public List<JobData> getSchedules();

	/**
	 * Добавить задание
	 * 
	 * @param job
	 */
	public void addJob(JobData job);

	/**
	 * Удалить задание
	 * 
	 * @param job
	 */
	public void deleteJob(JobData job);

	/**
	 * Список сохраненных отчетов
	 * 
	 * @return
	 * @throws IOException
	 */
	public List<SavedReport> getSavedReports() throws IOException;

	/**
	 * Removes the given saved reports, which would normally come from getSavedReports. Unlike its
	 * neighbours it declares no checked exception, so storage errors cannot reach callers through
	 * a throws clause.
	 */
	public void deleteSavedReports(List<SavedReport> list);

	/**
	 * Возвращает данные сохраненного отчета
	 * 
	 * @param jobName
	 * @return
	 * @throws Exception
	 */
	public byte[] getSavedReportData(String jobName) throws Exception;

	/**
	 * Перезагружает настройки
	 */
	public void reload();

	/**
	 * Информация о поддерживаемых услугах
	 */
	public Map<String, String> getServiceInfo();
}
