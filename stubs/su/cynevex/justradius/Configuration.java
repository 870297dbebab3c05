package su.cynevex.justradius;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import su.cynevex.justradius.dictionary.loader.impl.FreeradiusDictionaryAttributeTypeLoader;
import su.cynevex.justradius.service.handler.AccessRequestHandler;
import su.cynevex.justradius.service.handler.accounting.AccountingRequestHandler;
import su.cynevex.justradius.service.handler.authentication.AuthenticationHandler;
import su.cynevex.justradius.service.handler.authentication.ClientPasswordProvider;

/** Stand-in for the unavailable justradius library: the NASes, dictionaries and handlers a RadiusServerImpl runs with. */
public class Configuration {
	public final Map<String, String> clients = new LinkedHashMap<String, String>();
	public final List<FreeradiusDictionaryAttributeTypeLoader> attributeTypeLoaders = new ArrayList<FreeradiusDictionaryAttributeTypeLoader>();
	public final List<AuthenticationHandler> authenticationHandlers = new ArrayList<AuthenticationHandler>();
	public final List<AccessRequestHandler> authorizationHandlers = new ArrayList<AccessRequestHandler>();
	public final List<AccountingRequestHandler> accountingHandlers = new ArrayList<AccountingRequestHandler>();
	public ClientPasswordProvider clientPasswordProvider;
	public boolean networkLevelLogging;

	/** A NAS by its address; a later entry for the same address replaces the secret. */
	public void addClient(String ip, String secret) {
		clients.put(ip, secret);
	}

	public Map<String, String> getClients() {
		return clients;
	}

	public Configuration addAttributeTypeLoader(FreeradiusDictionaryAttributeTypeLoader loader) {
		attributeTypeLoaders.add(loader);
		return this;
	}

	public Configuration addClientPasswordProvider(ClientPasswordProvider provider) {
		clientPasswordProvider = provider;
		return this;
	}

	public Configuration addAuthenticationHandler(AuthenticationHandler handler) {
		authenticationHandlers.add(handler);
		return this;
	}

	public Configuration addAuthorizationHandler(AccessRequestHandler handler) {
		authorizationHandlers.add(handler);
		return this;
	}

	public Configuration addAccountingHandler(AccountingRequestHandler handler) {
		accountingHandlers.add(handler);
		return this;
	}

	/** Logs every packet received and sent. */
	public Configuration enableNetworkLevelLogging(boolean enable) {
		networkLevelLogging = enable;
		return this;
	}
}
