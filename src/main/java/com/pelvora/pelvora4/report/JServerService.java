package com.pelvora.pelvora4.report;

import com.pelvora.pelvora4.types.Debtors;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;

import java.util.Collection;
import java.util.List;

/**
 *  сервис JServer
 * 
 * 
 */
public interface JServerService
{
	/**
	 * Коллекция из Json'а
	 * 
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public String collection_subset(Object json) throws Exception;

	/**
	 * Сохранение объекта
	 * 
	 * @param jsonObj
	 * @return
	 * @throws Exception
	 */
	public String set_collection(Object jsonObj) throws Exception;

	/**
	 * Удаление объекта
	 * 
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public String delete_element(Object json) throws Exception;

	/**
	 * Становится на нужный дашборд
	 * 
	 * @param dashboardId
	 *            идентификатор дашборда
	 * @throws Exception
	 */
	public String get_dashboard(String dashboardId) throws Exception;

	/**
	 * Возвращает список договоров
	 * 
	 * @param accntId
	 * @param bundle
	 * @return
	 * @throws Exception
	 */
	public List<obj4_contract> getContracts(String accntId, String bundle) throws Exception;

	/**
	 * Возвращает список объектов контракта
	 * 
	 * @param contractId
	 * @param period
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public collection<obj4> getContractElements(String contractId, int period, int startDate, int endDate, String bundle) throws Exception;

	/**
	 * Возвращает список объектов группы контрактов
	 * 
	 * @param groupId
	 * @param period
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws Exception
	 */
	public collection<obj4> getGroupElements(String groupId, int period, int startDate, int endDate, String bundle) throws Exception;

	/**
	 * Возвращает поддерживаемые протоколы для вычисления входящего и исходящего траффика
	 * 
	 * @param contractId
	 * @return
	 * @throws Exception
	 */
	public Collection<String>[] getTrafficInOutKeys(int contractId) throws Exception;

	/**
	 * Должники
	 * 
	 * @param currencyType идентификатор валюты
	 * @param overdue минимальное смещение начала платежейпо сравнению с концом текущего, для которого составляется счет
	 * @return
	 */
	public List<Debtors> getDebtors(int currencyType, double overdue) throws Exception;

	/**
	 * Список объектов по идентификаторам
	 * 
	 * @param oIds
	 * @param bundle
	 * @return
	 * @throws Exception
	 */
	List<obj4> objectList(int[] oIds, String bundle) throws Exception;
}
