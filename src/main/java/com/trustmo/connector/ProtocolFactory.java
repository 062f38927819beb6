/*
 * Loads a connector class of this package by its simple name and builds it with its no-argument
 * constructor; an unknown name throws ClassNotFoundException.
 */
package com.trustmo.connector;

public class ProtocolFactory {

	/* 按类名取本包中的连接类, 如 SSHConnector、SSH1Connector */
	public static ConnectorSuper getConnectorInstance(String name)
			throws Exception {
		Class<?> cls = Class.forName(ProtocolFactory.class.getPackage()
				.getName() + "." + name);
		return (ConnectorSuper) cls.getDeclaredConstructor().newInstance();
	}
}
