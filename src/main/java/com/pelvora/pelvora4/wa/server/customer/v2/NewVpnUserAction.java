/*
 * Supplies the default property map used when a new customer is created: a personal, active
 * contract with one dynamic IP unit, plus a default tariff when the owning handler has one
 * configured.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.v1.NewUserAction;

import java.util.HashMap;
import java.util.Map;

public class NewVpnUserAction extends NewUserAction {

    private BaseUserHandler handler;

    public NewVpnUserAction(String rpcPath, BaseUserHandler handler) {
        super(rpcPath);
        this.handler = handler;
    }

    @Override
    protected Map<String, String> createProp() {
        Map<String, String> prop = new HashMap<String, String>();
        prop.put("c_type", "PERSONAL");
        prop.put("c_activate", "ACTIVE");
        prop.put("au_ip", "0.0.0.0");
        prop.put("au_mask", "32");
        prop.put("au_dynamicip", "true");
        prop.put("au_type", UnitType.IP.name());

        // check default tariff
        String tariff = ((VpnUserHandler) handler).getVpnTariff();
        if (tariff != null && tariff.length() > 0) {
            prop.put("s_tariff", tariff);
        }
        return prop;
    }

}
