/*
 * Implements JServerService by forwarding each call to a remote object through cajo. Every call
 * looks the remote item up again at an address built from the properties, invokes the method of
 * the same name and casts the result. No connection or lookup is cached, so each call pays for a
 * lookup and each sees the current remote object.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.report.JServerService;
import com.pelvora.pelvora4.types.Debtors;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;

import gnu.cajo.invoke.Remote;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class JServerServiceImpl implements JServerService {
    private Properties props;

    public JServerServiceImpl(Properties props) {
        this.props = props;
    }


    private String getRPCAddress() {
        String ho = props.getProperty("rpc.listen.host", "localhost");
        String po = props.getProperty("rpc.listen.port", "1198");

        if (ho.equals("localhost")) ho = "127.0.0.1";
        return "//" +ho+":"+po+"/jserverRPCbridge";
    }

    /**
     * A fresh lookup on every call; any failure surfaces as the exception thrown by the calling
     * method.
     */
    private Object getRpc() throws Exception {
        return Remote.getItem(getRPCAddress());
    }

    @Override
    public String collection_subset(Object args) throws Exception {
        return (String) Remote.invoke(getRpc(), "collection_subset", args);
    }

    @Override
    public String set_collection(Object args) throws Exception {
        return (String) Remote.invoke(getRpc(), "set_collection", args);
    }

    @Override
    public String delete_element(Object args) throws Exception {
        return (String) Remote.invoke(getRpc(), "delete_element", args);
    }

    @Override
    public String get_dashboard(String param) throws Exception {
        return (String) Remote.invoke(getRpc(), "get_dashboard", param);
    }

    @Override
    public collection<obj4> getContractElements(String query, int contractId, int minRange, int maxRange, String elementType) throws Exception {
        // Several arguments are packed into an Object array sent as the remote method's argument
        // list, while single-argument calls pass the value directly. The result casts are
        // unchecked.
        return (collection<obj4>) Remote.invoke(getRpc(), "getContractElements", new Object[]{query, contractId, minRange, maxRange, elementType});
    }

    @Override
    public collection<obj4> getGroupElements(String query, int groupId, int minRange, int maxRange, String elementType) throws Exception {
        return (collection<obj4>) Remote.invoke(getRpc(), "getGroupElements", new Object[]{query, groupId, minRange, maxRange, elementType});
    }

    @Override
    public List<obj4_contract> getContracts(String query, String elementType) throws Exception {
        return (List<obj4_contract>) Remote.invoke(getRpc(), "getContracts", new Object[]{query, elementType});
    }

    @Override
    public Collection<String>[] getTrafficInOutKeys(int tariffId) throws Exception {
        return (Collection<String>[]) Remote.invoke(getRpc(), "getTrafficInOutKeys", tariffId);
    }

    @Override
    public List<Debtors> getDebtors(int groupId, double limit) throws Exception {
        return (List<Debtors>) Remote.invoke(getRpc(), "getDebtors", new Object[]{groupId, limit});
    }

    @Override
    public List<obj4> objectList(int[] ids, String elementType) throws Exception {
        return (List<obj4>) Remote.invoke(getRpc(), "objectList", new Object[]{ids, elementType});
    }
}
