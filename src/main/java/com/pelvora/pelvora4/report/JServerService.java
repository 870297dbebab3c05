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
	 * Выборка объектов коллекции, возвращается в виде XML XStream
	 * 
	 * @param args
	 *            Object[] {query, minRange, maxRange, elementType}
	 * @return
	 * @throws Exception
	 */
	public String collection_subset(Object args) throws Exception;

	/**
	 * Сохранение объекта
	 * 
	 * @param args
	 *            Object[] {XStream XML of a Vector of objects, elementType}
	 * @return
	 * @throws Exception
	 */
	public String set_collection(Object args) throws Exception;

	/**
	 * Удаление объекта
	 * 
	 * @param args
	 *            Object[] {XStream XML of a Vector of objects, elementType}
	 * @return
	 * @throws Exception
	 */
	public String delete_element(Object args) throws Exception;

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
	 * @param query
	 *            filter conditions joined by " and ", optionally starting with "deleted=true"
	 * @param elementType
	 *            name of the collection the query refers to, e.g. "contract", "account" or "service"
	 * @return
	 * @throws Exception
	 */
	public List<obj4_contract> getContracts(String query, String elementType) throws Exception;

	/**
	 * Возвращает список объектов контракта
	 * 
	 * @param query
	 *            filter conditions, optionally starting with "deleted=true"
	 * @param contractId
	 *            идентификатор договора
	 * @param minRange
	 *            first result position to return, counted from 1
	 * @param maxRange
	 *            last result position to return
	 * @param elementType
	 *            name of the collection to return, e.g. "account" or "service"
	 * @return
	 * @throws Exception
	 */
	public collection<obj4> getContractElements(String query, int contractId, int minRange, int maxRange, String elementType) throws Exception;

	/**
	 * Возвращает список объектов группы контрактов
	 * 
	 * @param query
	 *            filter conditions, optionally starting with "deleted=true"
	 * @param groupId
	 *            идентификатор группы контрактов
	 * @param minRange
	 *            first result position to return, counted from 1
	 * @param maxRange
	 *            last result position to return
	 * @param elementType
	 *            name of the collection to return, e.g. "account" or "service"
	 * @return
	 * @throws Exception
	 */
	public collection<obj4> getGroupElements(String query, int groupId, int minRange, int maxRange, String elementType) throws Exception;

	/**
	 * Возвращает поддерживаемые протоколы для вычисления входящего и исходящего траффика
	 * 
	 * @param tariffId
	 *            идентификатор тарифа; 0 means all tariff engines
	 * @return
	 * @throws Exception
	 */
	public Collection<String>[] getTrafficInOutKeys(int tariffId) throws Exception;

	/**
	 * Должники
	 * 
	 * @param groupId идентификатор группы контрактов; 0 means all contracts
	 * @param limit accounts with a balance at or below this value are listed as debtors
	 * @return
	 */
	public List<Debtors> getDebtors(int groupId, double limit) throws Exception;

	/**
	 * Список объектов по идентификаторам
	 * 
	 * @param ids
	 *            идентификаторы объектов; ids not found are skipped
	 * @param elementType
	 *            name of the collection the ids belong to
	 * @return
	 * @throws Exception
	 */
	List<obj4> objectList(int[] ids, String elementType) throws Exception;
}
