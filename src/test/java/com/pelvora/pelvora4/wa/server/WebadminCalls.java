/*
 * Builds an N4InteractionServiceImpl outside a servlet container. One dynamic proxy answers as
 * servlet config, context, request and session, all backed by a single attribute map. The
 * service's per-thread request is set to that proxy before init, and only the thread that ran
 * start sees it in the ThreadLocal.
 */
package com.pelvora.pelvora4.wa.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * N4InteractionServiceImpl as Jetty runs it: init() with the settings in the servlet context, and
 * every call on this thread made as a request of one browser session from 127.0.0.1.
 */
public class WebadminCalls {

	public static N4InteractionServiceImpl start(Properties p) throws Exception {
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		attributes.put("properties", p);
		attributes.put("runInEclipse", false);
		// one object plays servlet config, servlet context, request and session
		final Object web = Proxy.newProxyInstance(WebadminCalls.class.getClassLoader(),
				new Class<?>[] { ServletConfig.class, ServletContext.class, HttpServletRequest.class, HttpSession.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						String n = m.getName();
						if (n.equals("getAttribute")) return attributes.get(a[0]);
						if (n.equals("setAttribute")) return attributes.put(a[0], a[1]);
						if (n.equals("removeAttribute")) return attributes.remove(a[0]);
						// Invalidating the session drops only "user", so the settings stay for the
						// next login.
						if (n.equals("invalidate")) return attributes.remove("user");
						// Returning the proxy itself makes the context and the session the same
						// object as the request, so every attribute lands in one map.
						if (n.equals("getServletContext") || n.equals("getSession")) return proxy;
						if (n.equals("getInitParameterNames")) return Collections.enumeration(Collections.emptyList());
						if (n.equals("getRemoteAddr")) return "127.0.0.1";
						if (n.equals("getId") || n.equals("getServerInfo")) return "test";
						// Unhandled methods answer a zero of the right primitive type, since a
						// proxy handler that returns null for a primitive return type throws on
						// unboxing.
						if (m.getReturnType() == long.class) return 0L;
						return m.getReturnType() == int.class ? 0 : null;
					}
				});
		N4InteractionServiceImpl s = new N4InteractionServiceImpl() {
			private static final long serialVersionUID = 1L;
			{
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadRequest.set((HttpServletRequest) web);
			}
		};
		s.init((ServletConfig) web);
		return s;
	}
}
