/*
 * Decides access requests by sending the username and NAS IP to the RPC method "radiusGetService"
 * and parsing the XML reply into a vector of obj4_unidata with a type-restricted XStream. The
 * first element's mod key is the status. Only "service_id" accepts the request, and then every
 * element is scanned for known keys that become reply attributes. Every other outcome, and any
 * exception inside the RPC and parsing block, rejects.
 */
package com.pelvora.radius.handler.authentication;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.rpc.N4RpcCaller;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.net.Inet4Address;
import java.util.Vector;

import org.apache.log4j.Logger;

import su.cynevex.justradius.RadiusServerContext;
import su.cynevex.justradius.service.RadiusRequest;
import su.cynevex.justradius.service.RadiusResponse;
import su.cynevex.justradius.service.handler.AccessRequestHandler;

public class N4RpcRequestHandler extends AccessRequestHandler {

	private N4RpcCaller rpcCaller;
	
	private Logger logger = Logger.getLogger(N4RpcRequestHandler.class);

	public N4RpcRequestHandler(N4RpcCaller rpcCaller) {
		this.rpcCaller = rpcCaller;
	}

	/**
	 * NoTypePermission.NONE is added first to clear all permissions. Only null, primitives,
	 * Vector, obj4_unidata and String are then allowed, so a reply naming any other class fails in
	 * fromXML and the request is rejected through the catch block.
	 */
	private static XStream createXStream() {
		XStream xs = new XStream();
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] {Vector.class, obj4_unidata.class, String.class});
		return xs;
	}

	// Returns 2 to accept the request, 1 to reject it
	public int handle(RadiusServerContext context, RadiusRequest request,
			RadiusResponse response) {
		
		String username = request.getUsername();
		String nas_ip = request.getAttribute("NAS-IP-Address")
				.getValue().getFriendlyValue();
		
		// The RPC arguments go as a two-element array, username first, then the NAS IP as its
		// friendly string.
		Object req = new Object[] {username, nas_ip};
		
		try {
			String s = (String)rpcCaller.call("radiusGetService", req);
			
			XStream xs = createXStream();
			@SuppressWarnings("unchecked")
			Vector<obj4_unidata> res = (Vector<obj4_unidata>)xs.fromXML(s);

			// A null or empty reply vector has no status element, so the request is rejected
			// before firstElement() is reached.
			if (res == null || res.size() == 0) {
				logger.error("RPC server response is 'null'");
				return 1;
			}
			
			obj4_unidata status = res.firstElement();
			// A null mod key on the status element throws NullPointerException here, which the
			// catch block turns into a reject.
			if (status.getMod_key().equals("notfound")) {
				logger.warn("vpn user '" + username + "' is not found");
				return 1;
			}
			else if (status.getMod_key().equals("no_nas")) {
				logger.warn("NAS '" + nas_ip + "' is not configured, or disabled");
				return 1;
			}
			else if (status.getMod_key().equals("noservice")) {
				logger.warn("there is no VPN service for user '" + username + "'");
				return 1;
			}
			else if (status.getMod_key().equals("inactive")) {
				logger.warn("VPN service for user '" + username + "' is not active: '" + status.getAttribute_name() +'\'');
				return 1;
			}
			else if (status.getMod_key().equals("deny_multiple_logins")) {
				logger.warn("VPN service for user '" + username + "' denies multiple logins");
				return 1;
			}
			else if (status.getMod_key().equals("service_id")) {
				// VPN service is found, place all attributes into response
				logger.debug("VPN service for user has ID="
						+ status.getAttribute_name()+ ", param_len=" + res.size());

				// The loop also visits the status element itself. Its "service_id" key matches no
				// branch, so it adds nothing, and any other unmatched key is ignored as well.
				for (obj4_unidata ud : res) {
					logger.debug ("svc param: " + ud.toString());
					
					if (ud.getMod_key ()!= null && ud.getMod_key ().equals ("user_ip")) {
						// PPP IP address
						byte[] mask = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
						// Inet4Address.getByName throws UnknownHostException for a value it cannot
						// resolve, which rejects the whole request. The netmask that follows
						// always has all 32 bits set.
						response.addAttribute("Framed-IP-Address", Inet4Address.getByName(ud.getAttribute_value()));
						response.addAttribute("Framed-IP-Netmask", Inet4Address.getByAddress(mask));
					}
					
					// Upload speed limit
					else if ("upload_rate".equals(ud.getMod_key())) {
						// The second argument of Utils.safeParseInt is the default value, 0 for
						// both rate limits.
						response.addAttribute("PPPD-Upstream-Speed-Limit", Utils.safeParseInt(ud.getAttribute_value(), 0));
					}
					// Download speed limit
					else if ("download_rate".equals(ud.getMod_key())) {
						response.addAttribute("PPPD-Downstream-Speed-Limit", Utils.safeParseInt(ud.getAttribute_value(), 0));
					}
					// filter ID
					else if ("filter_id".equals(ud.getMod_key()) && !"".equals(ud.getAttribute_value())) {
						response.addAttribute("Filter-Id", ud.getAttribute_value());
					}
					// session timeout
					else if ("session_timeout".equals(ud.getMod_key()) && !"".equals(ud.getAttribute_value())) {
						// The default value passed for Session-Timeout is 86400, and 60 for
						// Acct-Interim-Interval below.
						int to = Utils.safeParseInt(ud.getAttribute_value(), 86400);
						response.addAttribute("Session-Timeout",to);
					}
					// interim interval
					else if ("interim_interval".equals(ud.getMod_key()) && !"".equals(ud.getAttribute_value())) {
						int t = Utils.safeParseInt(ud.getAttribute_value(), 60);
						response.addAttribute("Acct-Interim-Interval", t);
					}
				}
			
				// The request is accepted even when no parameter matched, which yields a reply
				// with no added attributes.
				return 2;
			}
			else {
				// Any unrecognised status key rejects the request.
				logger.error("general response error (received '" + status.getMod_key() + "')");
				return 1;
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("RPC server response is bad");
			return 1;
		}
	}
}
