package su.cynevex.justradius.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.tinyradius.dictionary.MemoryDictionary;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

import su.cynevex.justradius.Configuration;
import su.cynevex.justradius.RadiusServer;
import su.cynevex.justradius.RadiusServerContext;
import su.cynevex.justradius.dictionary.loader.impl.FreeradiusDictionaryAttributeTypeLoader;
import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;
import su.cynevex.justradius.service.handler.AccessRequestHandler;
import su.cynevex.justradius.service.handler.accounting.AccountingRequestHandler;
import su.cynevex.justradius.service.handler.authentication.AuthenticationHandler;

/**
 * Stand-in for the unavailable justradius library: the RADIUS server. tinyradius does the protocol
 * (UDP 1812 and 1813, packet coding, shared secrets, duplicates; packets from unknown NASes are
 * dropped); an Access-Request is accepted when the first authentication handler that knows its
 * scheme accepts the user's password and every authorization handler returns 2.
 */
public class RadiusServerImpl extends org.tinyradius.util.RadiusServer implements RadiusServer, RadiusServerContext {
	private static final Logger logger = Logger.getLogger(RadiusServerImpl.class);

	private final Configuration config;
	private final MemoryDictionary dictionary = new MemoryDictionary();

	public RadiusServerImpl(Configuration config) {
		this.config = config;
	}

	@Override
	public void start() throws IOException {
		for (FreeradiusDictionaryAttributeTypeLoader loader : config.attributeTypeLoaders)
			loader.load(dictionary);
		for (AuthenticationHandler h : config.authenticationHandlers)
			h.setContext(this);
		// bind both ports here, so that a port in use fails the start
		getAuthSocket();
		getAcctSocket();
		start(true, true);
		logger.info("RADIUS server listens on ports " + getAuthPort() + " and " + getAcctPort());
	}

	@Override
	public String getClientSharedSecret(String ip) {
		return config.clients.get(ip);
	}

	@Override
	public String getSharedSecret(InetSocketAddress client) {
		String secret = getClientSharedSecret(client.getAddress().getHostAddress());
		if (secret == null)
			logger.warn("Ignored a packet from unknown NAS " + client);
		return secret;
	}

	@Override
	public String getUserPassword(String userName) {
		return config.clientPasswordProvider == null ? null : config.clientPasswordProvider.getCleartextPassword(userName);
	}

	@Override
	protected RadiusPacket makeRadiusPacket(DatagramPacket packet, String secret, int type) throws IOException, RadiusException {
		return RadiusPacket.decodePacket(dictionary, new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()), secret, null, type);
	}

	@Override
	public RadiusPacket accessRequestReceived(AccessRequest ar, InetSocketAddress client) throws RadiusException {
		log(ar);
		RadiusRequest request = new RadiusRequest(ar, client.getAddress());
		RadiusResponse response = new RadiusResponse(dictionary);
		String login = request.getUsername(), password = login == null ? null : getUserPassword(login);
		Boolean ok = null;
		for (AuthenticationHandler h : config.authenticationHandlers)
			if (password != null && ok == null)
				ok = h.authenticate(request, response, login, password);
		boolean accept = ok != null && ok;
		for (AccessRequestHandler h : config.authorizationHandlers)
			accept = accept && h.handle(this, request, response) == 2;
		RadiusPacket answer = new RadiusPacket(accept ? RadiusPacket.ACCESS_ACCEPT : RadiusPacket.ACCESS_REJECT, ar.getPacketIdentifier(),
				accept ? response.getAttributes() : new ArrayList<Object>());
		answer.setDictionary(dictionary);
		copyProxyState(ar, answer);
		log(answer);
		return answer;
	}

	@Override
	public RadiusPacket accountingRequestReceived(AccountingRequest ar, InetSocketAddress client) throws RadiusException {
		log(ar);
		RadiusRequest request = new RadiusRequest(ar, client.getAddress());
		RadiusResponse response = new RadiusResponse(dictionary);
		int status = ar.getAcctStatusType();
		for (AccountingRequestHandler h : config.accountingHandlers) {
			if (status == AccountingRequest.ACCT_STATUS_TYPE_START)
				h.handleAccountingStart(request, response);
			else if (status == AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE)
				h.handleAccountingUpdate(request, response);
			else if (status == AccountingRequest.ACCT_STATUS_TYPE_STOP)
				h.handleAccountingStop(request, response);
		}
		RadiusPacket answer = super.accountingRequestReceived(ar, client);
		log(answer);
		return answer;
	}

	private void log(RadiusPacket packet) {
		if (config.networkLevelLogging)
			logger.info(packet);
	}
}
