/*
 * Builds a customer card for one contract with the JDBR template customer.jdbr in the requested
 * format. genReport looks up the contract and its unidata attributes, services, accounts and
 * acctunits. It wraps them in the Serializable beans Customer, Service and Acctunit and hands them
 * to getReportService().getReportBuf as data sources and variables. A missing or unknown contract
 * raises PelvoraException, which is logged and rethrown; other failures are wrapped in
 * RuntimeException. CustomerReportHTML reuses the nested beans.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CustomerReport extends AbstractReportService implements
		IReportService {
	public CustomerReport(ReportServiceFactoryImpl factory) {
		super();
		setFactory(factory);
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("CustomerReport.abonent", lang);
	}

	public String getDescription(String lang) {
		return Messages.getString("CustomerReport.descr", lang);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected byte[] genReport(Map<String, Object> params, String format)
			throws PelvoraException {
		try {
			Map<String, Object> dsList = new HashMap<String, Object>();
			Map<Object, Object> vars = new HashMap<Object, Object>();
			String lang = (String) params.get("locale");

			// The contract id must arrive as an Integer; null, or a value of 0 or less, goes to
			// the else branch and fails with the not_specified message.
			Integer contractId = (Integer) params
					.get("contractId");
			collection<obj4_service> srv = null;
			collection<obj4_account> accs = null;
			collection<obj4_acctunit> acts = null;

			if (contractId != null && contractId > 0) {
				collection<obj4_contract> coll = (collection) factory.getObjCollection("id=" + contractId,
                        1, 1, "contract");
				obj4_contract contract = coll.getById(contractId);
				// An unknown id raises a PelvoraException whose message is the contr_with text,
				// then the id, then the not_found text.
				if (contract == null) {
					throw new PelvoraException(Messages.getString(
							"CustomerReport.contr_with", lang)
							+ contractId
							+ Messages.getString("CustomerReport.not_found",
									lang));
				}

				collection<obj4_unidata> unidata = (collection) factory.getContractElements(
						"", contractId, 0,
						Integer.MAX_VALUE, "unidata");

				// The customer number is the external id when the factory uses external ids;
				// otherwise it is the numeric id as text, so id 42 gives 42.
				Customer cust = new Customer(contract,
						factory.isExtids() ? contract.getExt_id()
								: "" + contract.getId(), unidata);
				vars.put("cust", cust);

				srv = (collection) factory.getContractElements("", contractId, 1,
						Integer.MAX_VALUE, "service");
				accs = (collection) factory.getContractElements("", contractId, 1,
						Integer.MAX_VALUE, "account");
				acts = (collection) factory.getContractElements("", contractId, 1,
						Integer.MAX_VALUE, "acctunit");

				// Acctunits and services are wrapped in beans that the template reads through
				// getters such as getParams, getStatus and getPeriod, while accounts are passed as
				// raw objects.
				ArrayList actsList = new ArrayList();
				for (obj4_acctunit obj : acts.values()) {
					actsList.add(new Acctunit(obj));
				}
				ArrayList srvList = new ArrayList();
				for (obj4_service obj : srv.values()) {
					srvList.add(new Service(obj));
				}

				dsList.put("accs", accs.values());
				dsList.put("acts", actsList);
				dsList.put("srv", srvList);

				// isextid tells the template which kind of id the customer number holds.
				vars.put("isextid", factory.isExtids());
				return getReportService().getReportBuf(
						getTemplateURL(lang, "customer.jdbr"), dsList, vars,
						format);

			} else {
				throw new PelvoraException(Messages.getString(
						"CustomerReport.not_specified", lang));
			}
		} catch (PelvoraException e) {
			// PelvoraException passes through after logging so the caller keeps its message;
			// anything else is wrapped unchecked below.
			logger.error("Error of formation of the report " + getName(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw new RuntimeException(e);
		}
	}

	public Collection<String> getParams() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("contractId");
		return list;
	}

	/**
	 * These are the formats offered to callers; genReport passes the chosen one to getReportBuf
	 * unchanged.
	 */
	public String[] getFormats() {
		return new String[] { "html", "pdf", "ods", "odt" };
	}

	/**
	 * Template bean for one service; the status is computed once in the constructor, so later
	 * changes to the wrapped object do not change getStatus.
	 */
	public static class Service implements Serializable {
		private static final long serialVersionUID = 1L;
		private obj4_service obj;
		private String status;

		public Service(obj4_service obj) {
			this.obj = obj;
			this.status = getBlockStatus();
		}

		public obj4_service getObj() {
			return obj;
		}

		/**
		 * Shows the validity period as two dates joined by a dash, both formatted by
		 * longToDateText.
		 */
		public String getPeriod() {
			return longToDateText(obj.getValid_from()) + " - "
					+ longToDateText(obj.getValid_until());
		}

		/**
		 * Any block field greater than zero counts as a set block, and its value is formatted as a
		 * date. Set blocks are joined by newlines in the order admin, user, billing. For example,
		 * admin and billing set give ADM_BLK [d1], a newline, then BILL_BLK [d2]. With no block
		 * set, the status is ACTIVE.
		 */
		private String getBlockStatus() {
			String out = "";
			if (obj.getBlocked_by_admin() > 0) {
				out += "ADM_BLK [" + longToDateText(obj.getBlocked_by_admin())
						+ "]";
			}
			if (obj.getBlocked_by_user() > 0) {
				out += (out.length() > 0 ? "\n" : "") + "USR_BLK ["
						+ longToDateText(obj.getBlocked_by_user()) + "]";
			}
			if (obj.getBlocked_by_billing() > 0) {
				out += (out.length() > 0 ? "\n" : "") + "BILL_BLK ["
						+ longToDateText(obj.getBlocked_by_billing()) + "]";
			}
			if (out.length() == 0) {
				return "ACTIVE";
			}
			return out;
		}

		public String getStatus() {
			return status;
		}
	}

	public static class Acctunit implements Serializable {
		private static final long serialVersionUID = 1L;
		private obj4_acctunit obj;

		public Acctunit(obj4_acctunit obj) {
			this.obj = obj;
		}

		public obj4_acctunit getObj() {
			return obj;
		}

		public String getIp() {
			return longToIp(obj.getIp());
		}

		/**
		 * For IP units the text is the address, a slash, the mask bits and a space. Fixed labels
		 * follow for a dynamic IP and for reverse accounting, then the profile name when it is
		 * non-empty. For example, mask 24 with no flags and no profile gives the address, / 24 and
		 * a trailing space. Other unit types show their property value.
		 */
		public String getParams() {
			if (UnitType.IP.name().equals(obj.getUnittype())) {
				return getIp()
						+ " / "
						+ obj.getMaskbits()
						+ " "
						+ (obj.getDynamicip() ? "(динамический IP)" : "")
						+ (obj.getReverseacct() ? " Менять местами SRC и DST"
								: "")
						+ (obj.getHr_profile() != null
								&& obj.getHr_profile().length() > 0 ? " Имя профиля:"
								+ obj.getHr_profile()
								: "");
			} else {
				return obj.getProperty();
			}
		}
	}

	/**
	 * Template bean that combines contract fields with contact attributes collected from the
	 * contract's unidata.
	 */
	public static class Customer implements Serializable {
		private static final long serialVersionUID = 1L;
		private String address;
		private String phone;
		private String email;
		private String passport;
		private String descr;
		private String number;
		private obj4_contract contract;

		public Customer(obj4_contract contract, String number,
				collection<obj4_unidata> unidata) {
			this.contract = contract;
			this.number = number;
			// Address, passport and description keep the last matching value. phone and phone2 are
			// joined with a comma in iteration order, and so are email and email2, so phone 111
			// then phone2 222 gives 111, 222. Other attribute names are ignored, and missing
			// attributes leave the field null.
			for (obj4_unidata obj : unidata.values()) {
				if ("address".equals(obj.getAttribute_name())) {
					this.address = obj.getAttribute_value();
				} else if ("phone".equals(obj.getAttribute_name())
						|| "phone2".equals(obj.getAttribute_name())) {
					if (this.phone != null) {
						this.phone += ", ";
					} else {
						this.phone = "";
					}
					this.phone += obj.getAttribute_value();
				} else if ("email".equals(obj.getAttribute_name())
						|| "email2".equals(obj.getAttribute_name())) {
					if (this.email != null) {
						this.email += ", ";
					} else {
						this.email = "";
					}
					this.email += obj.getAttribute_value();
				} else if ("passport".equals(obj.getAttribute_name())) {
					this.passport = obj.getAttribute_value();
				} else if ("description".equals(obj.getAttribute_name())) {
					this.descr = obj.getAttribute_value();
				}
			}

		}

		/**
		 * Returns the number chosen by the caller, which may be an external id rather than the
		 * contract's id.
		 */
		public String getId() {
			return number;
		}

		public String getName() {
			return contract.getName();
		}

		public String getContracttype() {
			return contract.getContracttype();
		}

		public String getStatus() {
			return contract.getStatus();
		}

		public String getWeb_username() {
			return contract.getWeb_username();
		}

		public String getWeb_password() {
			return contract.getWeb_password();
		}

		public String getAddress() {
			return address;
		}

		public String getPhone() {
			return phone;
		}

		public String getEmail() {
			return email;
		}

		public String getPassport() {
			return passport;
		}

		public String getDescr() {
			return descr;
		}
	}

}
