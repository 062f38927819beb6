package com.trustmo.connector;

import com.mindbright.ssh.SSHConsoleClient;

/**
 * SSH1 连接 返回该主机和帐号的 SSHConsoleClient, 由其 shell() 登录
 */
public class SSH1Connector implements ConnectorSuper {

	public Object connect(String ip, int port, String username,
			String password) throws Exception {
		return new SSHConsoleClient(ip, port, username, password);
	}
}
