/*
 * Serves the setup-instructions view: run ignores the request and returns the view name
 * "howToSetup", with no login check and no data loading.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.wa.server.customer.v1.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HowToSetupAction extends AbstractAction {

    public HowToSetupAction(String rpcPath) {
        super(rpcPath);
    }

    @Override
    public String run(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {

        return "howToSetup";
    }

}
