/*
 * Configures the vpn customer area. It points the theme root at themes/v2/, reads a default tariff
 * from the properties, and fills the actions and handlers maps inherited from UserHandler. Several
 * actions receive this handler so they can reach its tariff setting and invoice DAO. Where several
 * keys lead to the same kind of page, they share one instance, and getMenuUrls fixes the menu
 * entries.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.customer.v1.ChangePasswordAction;
import com.pelvora.pelvora4.wa.server.customer.v1.DeleteInvoiceAction;
import com.pelvora.pelvora4.wa.server.customer.v1.EmptyAction;
import com.pelvora.pelvora4.wa.server.customer.v1.LangAction;
import com.pelvora.pelvora4.wa.server.customer.v1.LogoutAction;
import com.pelvora.pelvora4.wa.server.customer.v1.RecoveryAction;
import com.pelvora.pelvora4.wa.server.customer.v1.RegisterAction;
import com.pelvora.pelvora4.wa.server.customer.v1.UpdateParamAction;
import com.pelvora.pelvora4.wa.server.customer.v1.UserHandler;

import java.util.HashMap;
import java.util.Properties;

public class VpnUserHandler extends UserHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by getRoot as this theme's resource root.
     */
    private static final String root="themes/v2/";
    
    /** Theme name */
    public static final String THEME_NAME="vpn";

    /** HowToSetup page */
    public static final String HOW_TO_SETUP="howToSetup";

    public static final String ACCOUNT = "account";
    
    public static final String STATUS = "status";
    
    public static final String FAQ = "faq";

    public static final String PAYMENT_SUCCESS="payment_success";
    public static final String PAYMENT_CANCELED="payment_cancel";
    
    /**
     * Menu entries in this order, returned by getMenuUrls; each one is also a key in the handlers
     * map built below.
     */
    private static final String[] URLS = {"home", "payment", HOW_TO_SETUP, STATUS, FAQ, "support", "news"};
    
    private String vpnTariff;

    
    public VpnUserHandler(String rpc_path, Properties props, AbstractSQLEngine db) {
        super(rpc_path, props, db);
        
        // May be null when webadmin.user.v2.tariff is unset; NewVpnUserAction then adds no tariff.
        vpnTariff = props.getProperty("webadmin.user.v2.tariff");

    }
    
    @Override
    public String getThemeName() {
        return THEME_NAME;
    }

    
    @Override
    public String getRoot() {
        return root;
    }
    
    public String getVpnTariff() {
        return vpnTariff;
    }

    
    /**
     * Replaces the actions map wholesale with these six keys. new_user uses NewVpnUserAction,
     * which casts the handler it receives, so this handler must stay a VpnUserHandler.
     */
    @Override
    protected void intiActions() {
        
        actions = new HashMap();
        actions.put("setlang", new LangAction(rpcPath));
        actions.put("contract_params", new UpdateParamAction(rpcPath));
        actions.put("recovery", new RecoveryAction(rpcPath, this));
        actions.put("register", new RegisterAction(rpcPath, this));
        actions.put("new_user", new NewVpnUserAction(rpcPath, this));
        actions.put("deleteInvoice", new DeleteInvoiceAction(rpcPath, this));
    }

    
    @Override
    protected void intiHandlers() {
        
        EmptyAction emptyAction = new EmptyAction();
        
        handlers = new HashMap();
        // One HomeAction instance serves both the home and data keys.
        HomeAction action=new HomeAction(rpcPath);
        handlers.put("home", action);
        handlers.put("data", action);
        handlers.put("payment", new PaymentAction(rpcPath, this));
        handlers.put(HOW_TO_SETUP, new HowToSetupAction(rpcPath));
        handlers.put(STATUS, new StatusAction(rpcPath));
        handlers.put(FAQ, new FaqAction(rpcPath));
        
        // A single EmptyAction instance is shared by every key below that maps to it.
        handlers.put("setup", emptyAction);

        // Common pages
        handlers.put("support", emptyAction);
        handlers.put("news", emptyAction);
        handlers.put("tos", emptyAction);
        handlers.put("privacy", emptyAction);
        handlers.put("imprint", emptyAction);
        handlers.put("contact", emptyAction);
        handlers.put("404", emptyAction);
        handlers.put("password", new ChangePasswordAction(rpcPath));
        handlers.put("register", emptyAction);
        
        handlers.put("recovery", emptyAction);
        handlers.put("newdata", emptyAction);
        
        handlers.put("logout", new LogoutAction(rpcPath));
        // The auth and login keys share one LoginAction instance.
        LoginAction loginAction = new LoginAction(rpcPath);
        handlers.put("auth", loginAction);
        handlers.put("login", loginAction);
        // Like PaymentAction, AccountAction receives this handler as well as the RPC path.
        handlers.put(ACCOUNT, new AccountAction(rpcPath, this));
    }

    
    @Override
    protected String[] getMenuUrls() {
        return URLS;
    }
    
}
