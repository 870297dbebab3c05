/*
 * Declares read access to a customer page's data: properties and keyed values, active page, user
 * name, contract, an untyped URL list and an error string.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.types.obj4_contract;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

public interface CustomerResource extends Serializable {

	public Properties getProp();
	public String getValue(String key);
	public String getActivePage();
	public String getUserName();
	public obj4_contract getContract();
	public List getUrls();
	public String getError();

}
