/*
 * Base class for GWT RPC servlets that gates each command on the web user stored in the HTTP
 * session. checkRole finds the user through getUser and fails with SESSION_NOTFOUND when there is
 * none. It then passes if no roles were requested, if the user holds SystemAdmin, or if the user
 * holds any listed role; otherwise it logs the denial and fails with NO_PERMISSIONS. The
 * no-argument variants read the request bound to the current RPC call, so they only work while a
 * call is being served.
 */
package com.pelvora.pelvora4.wa.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.pelvora.pelvora4.types.RoleModel.Role;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.pelvora.pelvora4.wa.types.WebadminException;
import com.pelvora.pelvora4.wa.types.WebadminException.Cause;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Абстрактный класс сервиса. Все классы, наследуемые от абстрактного класса сервиса
 * автоматически поддерживают возможность проверки ролей при обработке команды
 * 
 */
public abstract class AbstractN4Service extends RemoteServiceServlet{
	private static final long serialVersionUID = 1L;
	Logger logger = Logger.getLogger(AbstractN4Service.class);
	
	/**
	 * проверить что текущий WEB-пользователь обладает одной из указанных ролей
	 */
	protected void checkRole(Role... role) throws WebadminException {
		checkRole(getThreadLocalRequest(), role);
	}
	
	/**
	 * The session check runs before the empty-role shortcut, so even a call with no roles still
	 * requires a logged-in user.
	 */
	protected void checkRole(HttpServletRequest request, Role... role) throws WebadminException {
		LoggedUser user = getUser(request);
		if (user == null) {
			logger.warn("User is not defined");
			throw new WebadminException(Cause.SESSION_NOTFOUND);
		}
		
		if (role.length == 0) {
			return;
		}

		// SystemAdmin passes every check, whatever roles were requested.
		if (user.containsRole(Role.SystemAdmin)) {
			return;
		}
		
		for (Role r : role)
			if (user.containsRole(r))
				return;
		
		logger.warn("Acces denied for user - " + user + ". Required roles - " + Arrays.toString(role));
		throw new WebadminException(Cause.NO_PERMISSIONS);
	}
	
	public LoggedUser getUser() {
		return getUser(getThreadLocalRequest());
	}

	protected LoggedUser getUser(HttpServletRequest request) {
		// getSession(false) never creates a session, so an anonymous request yields null instead
		// of a new, empty session.
		HttpSession session = request.getSession(false);

		if (session != null) {
			Object u = session.getAttribute("user");
			// Only a LoggedUser stored under "user" counts; a missing attribute or one of another
			// type gives null.
			if (u instanceof LoggedUser) {
				return (LoggedUser)u;
			}
		}
		
		return null;
	}
}
