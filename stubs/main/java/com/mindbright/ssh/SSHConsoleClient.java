/*
 * Stand-in for MindTerm's SSH1 console client, which no registry serves. Only the members that
 * Suse11SSH1Connector calls are here. No SSH1 server runs on this machine, so the work is handed
 * to ganymed-ssh2 over SSH2.
 */
package com.mindbright.ssh;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SSHConsoleClient {
	private String host;
	private int port;
	private String user;
	private String password;
	private Connection conn = null;
	private Session sess = null;

	public SSHConsoleClient(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/* 连接并用密码登录, 在哑终端上打开 shell; 密码被拒绝时返回 false */
	public boolean shell() throws IOException {
		conn = new Connection(host, port);
		conn.connect();
		if (!conn.authenticateWithPassword(user, password)) {
			conn.close();
			return false;
		}
		sess = conn.openSession();
		sess.requestDumbPTY();
		sess.startShell();
		return true;
	}

	public InputStream getStdOut() {
		return sess.getStdout();
	}

	public OutputStream getStdIn() {
		return sess.getStdin();
	}

	public void close() {
		if (sess != null) {
			sess.close();
		}
		conn.close();
	}
}
