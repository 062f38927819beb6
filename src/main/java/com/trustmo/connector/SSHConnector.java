/*
 * Opens an SSH2 connection with ganymed-ssh2 and authenticates by password; when the password is
 * refused it closes the connection and returns null.
 */
package com.trustmo.connector;

import ch.ethz.ssh2.Connection;

/**
 * SSH2 连接 返回认证通过的 Connection, 密码不正确时返回 null
 */
public class SSHConnector implements ConnectorSuper {

	public Object connect(String ip, int port, String username,
			String password) throws Exception {
		Connection conn = new Connection(ip, port);
		conn.connect();
		if (!conn.authenticateWithPassword(username, password)) {
			conn.close();
			return null;
		}
		return conn;
	}
}
