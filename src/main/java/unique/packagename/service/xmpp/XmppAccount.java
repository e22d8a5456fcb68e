/*
 * Carries XMPP connection settings, from host and port through credentials to keepalive and auth
 * mechanism, all set through the full constructor; the no-argument form leaves every field unset.
 * The string getters turn null into an empty string, so toString never prints null for those parts
 * and omits the password.
 */
package unique.packagename.service.xmpp;

public class XmppAccount {

	private String host;
	private String resource;
	private String serverName;
	private String username;
	private String password;
	private boolean secure;
	private int port;
	private int keepAliveSeconds;
	private String authMechanism;

	public XmppAccount() {
	}

	public XmppAccount(String host, int port, String resource,
			String serverName, String username, String password,
			boolean secure, int keepAliveSeconds, String authMechanism) {

		this.host = host;
		this.port = port;
		this.resource = resource;
		this.serverName = serverName;
		this.username = username;
		this.password = password;
		this.secure = secure;
		this.keepAliveSeconds = keepAliveSeconds;
		this.authMechanism = authMechanism;
	}

	public String getHost() {
		return host != null ? host : "";
	}

	public String getResource() {
		return resource != null ? resource : "";
	}

	public String getServerName() {
		return serverName != null ? serverName : "";
	}

	public String getUsername() {
		return username != null ? username : "";
	}

	@Override
	public String toString() {
		// Resource and server name appear only when non-empty; for example, username u, host h,
		// port 5222, no resource and server name s give u@h:5222 sn:s.
		String resource = !getResource().equals("") ? "/" + getResource() : "";
		String serverName = !getServerName().equals("") ? " sn:"
				+ getServerName() : "";
		return String.format("%s@%s:%s%s%s", getUsername(), getHost(), port,
				resource, serverName);
	}
}
