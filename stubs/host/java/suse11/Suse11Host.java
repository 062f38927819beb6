/*
 * Stand-in SUSE Linux 11 host for the tests and for trying the connectors by hand: an SSH2 server
 * (Apache MINA sshd) whose shell answers the commands that the connectors send. It is not a SUSE
 * system; it keeps one account table in memory.
 * Start: Suse11Host <port> <login account> <password>
 */
package suse11;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Suse11Host {
	public static class Account {
		public String name;
		public int uid;
		public String home;
		public String shell;
		public String password = null;
		public boolean locked = false;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/* the open shell sessions */
	public final List<Suse11Shell> sessions = new ArrayList<Suse11Shell>();
	private int nextUid = 1000;
	private SshServer sshd;

	public Suse11Host(String login, String password) {
		addAccount("root", 0, "/root", "/bin/bash");
		addAccount(login, nextUid++, "/home/" + login, "/bin/bash").password = password;
	}

	public synchronized Account addAccount(String name, int uid, String home, String shell) {
		Account acc = new Account();
		acc.name = name;
		acc.uid = uid;
		acc.home = home;
		acc.shell = shell;
		accounts.put(name, acc);
		return acc;
	}

	public synchronized Account useradd(String name, String home, String shell) {
		return addAccount(name, nextUid++, home, shell);
	}

	public synchronized boolean login(String name, String password) {
		Account acc = accounts.get(name);
		return acc != null && !acc.locked && acc.password != null && acc.password.equals(password);
	}

	/* port 0 takes a free port; getPort() then tells which */
	public void start(int port) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		sshd = SshServer.setUpDefaultServer();
		sshd.setPort(port);
		sshd.setKeyPairProvider(KeyPairProvider.wrap(gen.generateKeyPair()));
		// ganymed-ssh2 262 negotiates only these older algorithms
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(Arrays.<NamedFactory<Signature>>asList(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((user, password, session) -> login(user, password));
		sshd.setShellFactory(channel -> new Suse11Shell(this, channel.getSession().getUsername()));
		sshd.start();
	}

	public int getPort() {
		return sshd.getPort();
	}

	public void stop() throws Exception {
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		Suse11Host host = new Suse11Host(args[1], args[2]);
		host.start(Integer.parseInt(args[0]));
		System.out.println("stand-in SUSE 11 host on port " + host.getPort() + ", login " + args[1]);
		Thread.currentThread().join();
	}
}
