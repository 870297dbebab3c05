// Stand-in for the unavailable cajo library (gnu.cajo.invoke.Remote): items served and called over plain Java RMI.
package gnu.cajo.invoke;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.IdentityHashMap;
import java.util.Map;

public class Remote {

	/** What a client holds of a served object. */
	public interface Item extends java.rmi.Remote {
		Object invoke(String method, Object args) throws Exception;
	}

	static class Impl implements Item {
		final Object o;
		final Item stub;

		Impl(Object o) throws RemoteException {
			this.o = o;
			stub = (Item) UnicastRemoteObject.exportObject(this, port, null, ssf);
		}

		public Object invoke(String method, Object args) throws Exception {
			Object r = call(o, method, args);
			if (r == null || r instanceof Serializable) return r;
			Item i = export(r, null);
			return Proxy.newProxyInstance(r.getClass().getClassLoader(), r.getClass().getInterfaces(),
					(InvocationHandler & Serializable) (p, m, a) -> i.invoke(m.getName(), a));
		}
	}

	private static int port;
	private static RMIServerSocketFactory ssf;
	private static Registry registry;
	private static final Map<Object, Impl> served = new IdentityHashMap<>();

	/** Server side: registry and items on serverPort, listening on serverHost only (null: all addresses). The client arguments are not used. */
	public static void config(String serverHost, int serverPort, String clientHost, int clientPort) throws UnknownHostException {
		port = serverPort;
		ssf = null;
		if (serverHost != null) {
			InetAddress addr = InetAddress.getByName(serverHost);
			System.setProperty("java.rmi.server.hostname", serverHost);
			ssf = p -> new ServerSocket(p, 50, addr);
		}
	}

	/** Exports o once, and binds it under name in the registry when name is not null. */
	public static synchronized Item export(Object o, String name) throws RemoteException {
		Impl i = served.get(o);
		if (i == null) served.put(o, i = new Impl(o));
		if (name != null) {
			if (registry == null) registry = LocateRegistry.createRegistry(port, null, ssf);
			registry.rebind(name, i.stub);
		}
		return i.stub;
	}

	/** url is //host:port/name */
	public static Object getItem(String url) throws NotBoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		return Naming.lookup(url);
	}

	public static Object invoke(Object item, String method, Object args) throws Exception {
		return item instanceof Item ? ((Item) item).invoke(method, args) : call(item, method, args);
	}

	/** Calls the public method named so: an Object[] spread over its parameters, else passed as the one argument; null is no argument. */
	static Object call(Object o, String method, Object args) throws Exception {
		Object[][] tries = args == null ? new Object[][] { {} }
				: args instanceof Object[] ? new Object[][] { (Object[]) args, { args } } : new Object[][] { { args } };
		for (Object[] a : tries) {
			for (Method m : o.getClass().getMethods()) {
				if (!m.getName().equals(method) || m.getParameterCount() != a.length) continue;
				try {
					return m.invoke(o, a);
				} catch (IllegalArgumentException e) {
					// arguments do not fit this one
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
					throw (Error) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(o.getClass().getName() + "." + method);
	}

	public static synchronized void shutdown() {
		try {
			for (Impl i : served.values()) UnicastRemoteObject.unexportObject(i, true);
			if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
		} catch (NoSuchObjectException e) {
			// already gone
		}
		served.clear();
		registry = null;
	}
}
