/*
 * One protocol's way to open a connection from host, port and credentials.
 */
package com.trustmo.connector;

/**
 * 协议连接 connect 返回已连接的协议对象
 */
public interface ConnectorSuper {

	public Object connect(String ip, int port, String username,
			String password) throws Exception;
}
