/*
 * Tracks logged-in users by HTTP session id and logs session creation and teardown. addUser stamps
 * the session id on the user, records it in a shared map and stores it as the "user" session
 * attribute. When a session ends, sessionDestroyed removes its map entry and includes the user in
 * the log line only if there was one. getSessionCount reports how many registered users remain.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.wa.types.LoggedUser;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionListener implements HttpSessionListener
{
	Logger	logger	= Logger.getLogger(this.getClass());

	/**
	 * Static, so listener instances and the static helpers share it. It is synchronized because
	 * session events and logins arrive on many threads.
	 */
	private static Map<String, LoggedUser>	logged	= Collections.synchronizedMap(new HashMap<String, LoggedUser>(25));

	public void sessionCreated(HttpSessionEvent event)
	{
		HttpSession session = event.getSession();
		logger.debug("Session created ID = " + session.getId() + " start time = " + new Date(session.getCreationTime())
		        + " timeout = " + session.getMaxInactiveInterval());
	}

	public void sessionDestroyed(HttpSessionEvent event)
	{
		HttpSession session = event.getSession();
		// The result is non-null only when addUser registered this session.
		if (logged.remove(session.getId()) != null)
		{
			Object user = session.getAttribute("user");
			logger.debug("Session destroyed ID = " + session.getId() + " start time = "
			        + new Date(session.getCreationTime()) + " shutdown time = " + new Date() + " user = " + user);
		}
		else
		{
			logger.debug("Session destroyed ID = " + session.getId() + " start time = "
			        + new Date(session.getCreationTime()) + " shutdown time = " + new Date());
		}
	}

	static void addUser(HttpSession session, LoggedUser user)
	{
		user.setSession_id(session.getId());
		logged.put(session.getId(), user);
		session.setAttribute("user", user);
	}

	/**
	 * Counts only sessions registered through addUser, not every open session.
	 */
	static int getSessionCount()
	{
		return logged.size();
	}

}
