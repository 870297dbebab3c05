/*
 * Builds the status page from the RPC getServiceInfoEx list. Entries whose mod key starts with
 * js_nas_ become page elements, and every other entry is stored in the customer's params map by
 * mod key. That map is cleared first, so entries from an earlier call do not remain.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.v1.AbstractAction;
import com.pelvora.pelvora4.wa.server.customer.v1.CustomerResourceImpl;

import gnu.cajo.invoke.Remote;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * System info
 *
 */
public class StatusAction extends AbstractAction {

    public StatusAction(String rpcPath) {
        super(rpcPath);
    }

    @Override
    public String run(HttpServletRequest request, HttpServletResponse response) throws Exception {

        CustomerResourceImpl customer = getCustomer(request);

        Object o = Remote.getItem(rpcPath);
        customer.getParams().clear();

        List<Object> list = new ArrayList<Object>();
        List<obj4_unidata> items = (List<obj4_unidata>) Remote.invoke(o, "getServiceInfoEx", new Object[0]);

        for (obj4_unidata item : items) {
            if (item.getMod_key().startsWith("js_nas_")) {
                // attribute_name packs comma-separated fields; for example, "a,b,c" becomes
                // attribute name a, mod name b and attribute value c, while a value without a
                // comma is kept as it is.
                String[] name = item.getAttribute_name().split(",");
                if (name != null && name.length > 1) {
                    item.setAttribute_name(name[0]);
                    item.setMod_name(name[1]);
                    if (name.length > 2) {
                        item.setAttribute_value(name[2]);
                    }
                }
                list.add(item);
            } else {
                customer.getParams().put(item.getMod_key(), item);    
            }
        }
        customer.setElements(list);
       
        return "status";
    }

}
