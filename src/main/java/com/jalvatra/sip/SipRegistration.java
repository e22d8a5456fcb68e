package com.jalvatra.sip;

/**
 * What the SIP stack registers with: account, server and transport. user and domain are the same
 * values as username and host, read under those names by the message code.
 */
public class SipRegistration {
	public final String username;
	public final String password;
	public final String host;
	public final int port;
	public final String displayName;
	public final String outboundProxy;
	/**
	 * Passed on to the SIP service as its transport flag (true = not UDP).
	 */
	public final boolean transport;
	public final String user;
	public final String domain;

	public SipRegistration(String username, String password, String host, int port, String displayName,
			String outboundProxy, boolean transport) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.displayName = displayName;
		this.outboundProxy = outboundProxy;
		this.transport = transport;
		this.user = username;
		this.domain = host;
	}
}
