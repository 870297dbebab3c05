/*
 * Generates an invoice for one contract and a given amount. genReport checks the amount and
 * contract id, then loads the contract, its custom fields and the self_property records through
 * the factory. It collects them into an Invoice whose Properties map holds every text value. For
 * non-html formats the Invoice goes to the report renderer as the variable inv; for html, each
 * ${inv.…} placeholder in the template is replaced by the matching Invoice getter.
 */
package com.pelvora.pelvora4.report.services;

import and.util.Utilities;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.NumUtils;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InvoiceReport extends AbstractReportService implements
		IReportService {
	
	private static final String CONTENT_TEMPLATE = "templates/invoice_content.html";
	
	public InvoiceReport(ReportServiceFactoryImpl factory){
		setFactory(factory);
	}
	
	@Override
	public String getDescription(String lang) {
		return getDefaultName(lang);
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("InvoiceReport.acc", lang);
	}

	@Override
	protected byte[] genReport(Map<String, Object> params, String format)
			throws PelvoraException {
		String lang = (String)params.get("locale");	
		// The template is loaded before the try block, so a failure here propagates without the
		// logging below.
		StringBuilder content = loadTemplate(lang, getTemplUrl());
		String templ = content.toString();
		try {
			Integer contractId = (Integer)params.get("contractId");
			Object s = params.get("amount");
			double amount = 0d;
			if(s!=null) amount = Double.parseDouble(s.toString()); 
			// A missing or zero amount is rejected before the contract id is checked; a
			// non-numeric amount throws NumberFormatException, which is wrapped below.
			if(amount==0d) throw new PelvoraException(Messages.getString("InvoiceReport.not_amount", lang));
			
			String basis = (String)params.get("basis");
			// The fallback basis comes from the default bundle, not from the requested language.
			if(basis==null) basis=Messages.getString("InvoiceReport.basis");
			String number = (String)params.get("number");
			String date = (String)params.get("date");
			
			if(contractId==null || contractId <=0) {
				throw new PelvoraException(Messages.getString("CustomerReport.not_specified", lang));
			}
				
		    // получаем контракт
		    collection<obj4_contract> coll = 
		    		(collection) factory.getObjCollection("id="+contractId, 1, 1, "contract");
		    obj4_contract contract = coll.getById(contractId);
		    if(contract==null)
		      throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang)+contractId+Messages.getString("CustomerReport.not_found", lang));

		    // получаем значения custom fields контракта  
		    collection<obj4_unidata> customdata = (collection) factory.getContractElements("", contractId, 0, Integer.MAX_VALUE, "unidata");
		    
		    // получаем собственные реквизиты (self_property)
		    collection<obj4_unidata> unidata = (collection) factory.getObjCollection("mod_name=self_property", 1, Integer.MAX_VALUE, "unidata");
		    
		    Invoice invoice = new Invoice(contract, unidata, customdata);
			// These values are set after the constructor, so they override any self_property
			// attribute with the same name; Properties rejects null values, so a missing number or
			// date ends in a NullPointerException that is wrapped below.
			invoice.p.setProperty("basis", basis);
			invoice.p.setProperty("number", number);
			invoice.p.setProperty("date", date);
			
			// The amount is rounded to two decimals before getAmount, getNds and getAmountStr read
			// it.
			invoice.amount = Utilities.round(amount,2);
			
			// pdf, ods and odt: the same template through the report renderer
			if (!format.startsWith("html")) {
				// The renderer gets the template file as a URL, an empty parameter map and the
				// Invoice under the key inv, and it resolves the same placeholders itself.
				Map<Object, Object> vars = new HashMap<Object, Object>();
				vars.put("inv", invoice);
				return getReportService().getReportBuf(getTemplateFile(lang, getTemplUrl()).toURI().toURL(), new HashMap<String, Object>(), vars, format);
			}
			templ = replace(templ, "${inv.number}", invoice.getNumber());
			templ = replace(templ, "${inv.date}", invoice.getDate());
			templ = replace(templ, "${inv.customer}", invoice.getCustomer());
			templ = replace(templ, "${inv.custAddress}", invoice.getCustAddress());
			templ = replace(templ, "${inv.name}", invoice.getName());
			templ = replace(templ, "${inv.inn}", invoice.getInn());
			templ = replace(templ, "${inv.kpp}", invoice.getKpp());
			templ = replace(templ, "${inv.bank}", invoice.getBank());
			templ = replace(templ, "${inv.bik}", invoice.getBik());
			templ = replace(templ, "${inv.corrAcc}", invoice.getCorrAcc());
			templ = replace(templ, "${inv.account}", invoice.getAccount());
			templ = replace(templ, "${inv.address}", invoice.getAddress());
			templ = replace(templ, "${inv.phone}", invoice.getPhone());
			templ = replace(templ, "${inv.fax}", invoice.getFax());
			templ = replace(templ, "${inv.basis}", invoice.getBasis());
			
			// The amount and the amount in words are inserted with String.replace on their string
			// form, unlike the other fields, which go through replace.
			templ = templ.replace("${inv.amount}", ""+invoice.getAmount());
			templ = replace(templ, "${inv.nds}", invoice.getNds());
			templ = templ.replace("${inv.amountStr}", ""+invoice.getAmountStr());
			
			templ = replace(templ, "${inv.chief}", invoice.getChief());

			return templ.getBytes("UTF-8");
	    }catch (PelvoraException e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw e;
		}catch (Exception e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both template loads in genReport go through this method, so an override changes the template
	 * for html and rendered formats alike.
	 */
	protected String getTemplUrl(){
		return CONTENT_TEMPLATE;
	}

	@Override
	public Collection<String> getParams() {
		List<String> list = new ArrayList<String>();
		list.add("contractId");
		return list;
	}

	/**
	 * Serializable holder of invoice values: text fields live in p under the names the getters
	 * read, while amount is kept apart as a number.
	 */
	public static class Invoice implements Serializable {
		private static final long serialVersionUID = 1L;
		Properties p = new Properties();
		double amount;
		
		/**
		 * The customer comes from the contract name. Every self_property attribute is copied under
		 * its own name, with a later duplicate overwriting an earlier one. Of the custom fields
		 * only address is kept, as custAddress.
		 */
		public Invoice(obj4_contract contract, collection<obj4_unidata> unidata, collection<obj4_unidata> customdata){
			
			p.setProperty("customer", contract.getName());
			for (obj4_unidata obj : unidata.values()) {
				p.setProperty(obj.getAttribute_name(), obj.getAttribute_value());
			}
			for (obj4_unidata obj : customdata.values()) {
				if("address".equals(obj.getAttribute_name())){
					p.setProperty("custAddress", obj.getAttribute_value());
				}
			}
		}
		
		public String getNumber(){
			return p.getProperty("number");
		}
		
		public String getDate(){
			return p.getProperty("date");
		}
		
		public String getCustomer(){
			return p.getProperty("customer");
		}
		
		public String getCustAddress(){
			return p.getProperty("custAddress");
		}

		public String getName() {
			return p.getProperty("name");
		}

		public String getInn() {
			return p.getProperty("inn");
		}

		public String getAddress() {
			return p.getProperty("address");
		}

		public String getPhone() {
			return p.getProperty("phone");
		}

		public String getFax() {
			return p.getProperty("fax");
		}

		public String getBik() {
			return p.getProperty("bik");
		}

		public String getKpp() {
			return p.getProperty("kpp");
		}

		public String getCorrAcc() {
			return p.getProperty("corrAcc");
		}

		public String getAccount() {
			return p.getProperty("account");
		}

		public String getBank() {
			return p.getProperty("bank");
		}

		public String getChief() {
			return p.getProperty("chief");
		}

		public Double getAmount() {
			return amount;
		}

		public String getBasis() {
			return p.getProperty("basis");
		}
		
		/**
		 * The rate in property nds is treated as already included in amount: for amount 118 and
		 * nds 18, 118*18/(100+18) = 18.0 is appended to the VAT label. An absent, empty, zero or
		 * negative rate gives the no-VAT label, and a non-numeric one throws
		 * NumberFormatException.
		 */
		public String getNds(){
			double nds=0d;
			String s = p.getProperty("nds");
			if((s!=null) && (s.length()>0)){
				nds = Double.parseDouble(s);
				if(nds>0d){
					nds = ((amount*nds)/(100+nds));
					return Messages.getString("InvoiceReport.nds")+Utilities.round(nds, 2);
				}
			}
			return Messages.getString("InvoiceReport.nonds");
		}
		
		public String getAmountStr(){
			return NumUtils.currencyToStr(amount);
		}
	}


}
