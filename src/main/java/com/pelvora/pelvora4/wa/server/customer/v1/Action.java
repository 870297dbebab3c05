/*
 * Contract for actions that each handle one request, plus the session key for the customer
 * resource.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Action {

	String CUST_RESOURCE = "cust";

	String run(HttpServletRequest req, HttpServletResponse resp) throws Exception;

}
