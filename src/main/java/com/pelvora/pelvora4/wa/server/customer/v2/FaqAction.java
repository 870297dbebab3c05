/*
 * Serves the FAQ view: run ignores the request and returns the view name "faq", with no login
 * check and no data loading.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.wa.server.customer.v1.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FaqAction extends AbstractAction {

    public FaqAction(String rpcPath) {
        super(rpcPath);
    }

    @Override
    public String run(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        return "faq";
    }

}
