/*
 * Adapts the Paysafecard payment handler to the vpn theme in the same way as the PayPal variant.
 * The pay page is shown until invAmount is present, and the account is taken from the accountId
 * parameter or the contract.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.v1.PaysafecardPaymentHandler;
import com.pelvora.pelvora4.wa.types.WAUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VpnPaysafeHandler extends PaysafecardPaymentHandler {

    public VpnPaysafeHandler(String rpcPath, BaseUserHandler handler) throws Exception {
        super(rpcPath, handler);
    }


    @Override
    public String run(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // The base Paysafecard flow runs only when invAmount is present, even if it is empty;
        // without it, only the pay page name comes back.
        String sum=request.getParameter("invAmount");
        if (sum!=null) {
            return super.run(request, response);
        }
        return getPage();
    }
    
    @Override
    protected String findAccount(HttpServletRequest request, obj4_contract contract) {

        String accountId=request.getParameter("accountId");
        if (accountId!=null && accountId.length()>0) {
            return accountId;
        }
        
        // An explicit accountId wins; otherwise the first parsed id of the contract's account list
        // is used, for example "7" from [7, 9], and null is returned when the list parses to
        // nothing.
        int[] accounts=WAUtils.splitList(contract.getAccount_list());
        if (accounts.length>0) {
            return ""+accounts[0];
        }
        return null;
    }


    @Override
    public String getPage() {
        return "pay";
    }

}
