/*
 * Runs each test once per connector class, against an SSH host started on a free port that holds
 * root, admin and bob. Each test opens an admin connection through connect and drives one
 * SystemSuper call. It then checks the host's account table, a fresh login, or the title or
 * description of the TrustmoException raised.
 */
package adapter.suse.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import adapter.suse.connect.Suse11Connect;

import com.adapter.exception.TrustmoException;
import com.adapter.param.AccountEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import suse11.Suse11Host;

/**
 * Every SystemSuper call, through both connectors, against the stand-in host started here.
 */
@RunWith(Parameterized.class)
public class SystemSuperTest {
	@Parameters(name = "{0}")
	public static Object[] connectors() {
		return new Object[] { Suse11SSHConnector.class, Suse11SSH1Connector.class };
	}

	@Parameter
	public Class<? extends SystemSuper> type;

	private Suse11Host host;
	private SystemSuper conn;

	@Before
	public void setUp() throws Exception {
		host = new Suse11Host("admin", "secret");
		// Port 0 takes a free port, and connect and runMain read it back with getPort.
		host.start(0);
		// bob gets uid 1001, after admin's 1000, and a password so that he can log in.
		host.useradd("bob", "/home/bob", "/bin/sh").password = "bobpwd";
		conn = connect("admin", "secret");
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/**
	 * Hands over the log object before createConnector, and gives the host as localhost:port plus
	 * login name and password; each call opens its own session.
	 */
	private SystemSuper connect(String name, String password) throws Exception {
		SystemSuper obj = type.getDeclaredConstructor().newInstance();
		obj.getLogObj(new Suse11Connect());
		Map<String, String> paramM = new HashMap<String, String>();
		paramM.put("url", "localhost:" + host.getPort());
		paramM.put("lgname", name);
		paramM.put("lgpwd", password);
		obj.createConnector(paramM);
		return obj;
	}

	private static void assertFails(String title, ThrowingRunnable call) {
		assertEquals(title, assertThrows(TrustmoException.class, call).getTitle());
	}

	private void assertRefused(final String name, final String password) {
		assertFails("登录认证异常", () -> connect(name, password));
	}

	@Test
	public void createConnectorRefusesWrongPassword() {
		assertRefused("admin", "wrong");
	}

	@Test
	public void searchUserListsHomeShellAndStatus() throws Exception {
		// Locking makes the host's passwd -S report LK, which is expected as INACTIVE; the order
		// follows the host's insertion order: root, admin, bob.
		host.accounts.get("bob").locked = true;
		List<String> found = new ArrayList<String>();
		for (AccountEntity a : conn.searchUser()) {
			found.add(a.getAccountName() + " " + a.getAccountPro().get("home") + " "
					+ a.getAccountPro().get("shell") + " " + a.getAccountStatus());
		}
		assertEquals(Arrays.asList("root /root /bin/bash ACTIVE", "admin /home/admin /bin/bash ACTIVE",
				"bob /home/bob /bin/sh INACTIVE"), found);
	}

	@Test
	public void addUserCreatesAccountThatLogsIn() throws Exception {
		final Map<String, String> pro = new HashMap<String, String>();
		pro.put("home", "/srv/carl");
		pro.put("shell", "/bin/sh");
		// The host honours -d and -s for useradd, and logging in as carl proves that the password
		// was set.
		conn.addUser(pro, "carl", "carlpwd");
		assertEquals("/srv/carl /bin/sh", host.accounts.get("carl").home + " " + host.accounts.get("carl").shell);
		connect("carl", "carlpwd");
		// Adding bob again must fail with the description 帐号已经存在, and a null map with an empty
		// password must fail with the title 指令错误.
		TrustmoException e = assertThrows(TrustmoException.class, () -> conn.addUser(pro, "bob", "x"));
		assertEquals("帐号已经存在", e.getMsgDes());
		assertFails("指令错误", () -> conn.addUser(null, "dave", ""));
	}

	@Test
	public void chmodpasswordReplacesPassword() throws Exception {
		conn.chmodpassword("bob", "newpwd");
		connect("bob", "newpwd");
		assertRefused("bob", "bobpwd");
	}

	@Test
	public void chmodstatusLocksAndUnlocks() throws Exception {
		// Locked accounts are refused at login, so INACTIVE shows in both checks, and ACTIVE
		// restores both.
		conn.chmodstatus("bob", "INACTIVE");
		assertFalse(conn.searchUserStatus("bob"));
		assertRefused("bob", "bobpwd");
		conn.chmodstatus("bob", "ACTIVE");
		assertTrue(conn.searchUserStatus("bob"));
		connect("bob", "bobpwd");
	}

	@Test
	public void delUserDeletesOnlyAccountsNotInUse() throws Exception {
		host.useradd("bob2", "/home/bob2", "/bin/bash").password = "bob2pwd";
		connect("bob2", "bob2pwd");
		conn.delUser("bob");
		// searchUserByUserName is true after bob is gone and false while bob2 remains, so true
		// means that the id lookup finds no such account.
		assertTrue(conn.searchUserByUserName("id bob"));
		TrustmoException e = assertThrows(TrustmoException.class, () -> conn.delUser("bob2"));
		assertTrue(e.getMsgDes().endsWith("正在使用"));
		assertFalse(conn.searchUserByUserName("id bob2"));
	}

	@Test
	public void updUserWritesLog() throws Exception {
		final List<String> logged = new ArrayList<String>();
		// Collects whatever reaches Suse11Connect's logger; the exact expected list means that
		// updUser logs only its marker line there.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger log = Logger.getLogger(Suse11Connect.class.getName());
		log.addHandler(handler);
		try {
			conn.updUser(new HashMap<String, String>(), "bob");
		} finally {
			// Loggers are shared by name across the JVM, so the handler is removed even if updUser
			// throws.
			log.removeHandler(handler);
		}
		assertEquals(Arrays.asList("-------updUser--------"), logged);
	}

	@Test
	public void searchUserByOnLineRejectsMissingCommand() {
		// The host answers w with command not found, which must be reported under the title
		// 命令执行验证.
		assertFails("命令执行验证", () -> conn.searchUserByOnLine("admin", "w"));
	}

	@Test
	public void endCurrentSessionEndsSession() throws Exception {
		conn.endCurrentSession();
		assertFails("推送指令异常", () -> conn.searchUser());
	}

	@Test
	public void mainListsAccounts() throws Exception {
		// main prints the raw session text: the last /etc/passwd line, then the echoed passwd -S
		// for root, whose name comes back without quotes, with status PS. With a wrong password,
		// main prints the refusal title.
		assertTrue(runMain("secret").contains("bob:x:1001:100:bob:/home/bob:/bin/sh\r\nadmin@suse11:~> sudo /usr/bin/passwd -S 'root'\r\nroot PS "));
		assertTrue(runMain("wrong").contains("登录认证异常"));
	}

	private String runMain(String password) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// UTF-8 on both sides lets the Chinese titles be matched, and the real System.out comes
		// back in finally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// main is static, so the receiver is null; the cast passes the array as one argument
			// instead of spreading it as varargs.
			type.getMethod("main", String[].class).invoke(null,
					(Object) new String[] { "localhost:" + host.getPort(), "admin", password });
		} finally {
			System.setOut(stdout);
		}
		return printed.toString("UTF-8");
	}
}
