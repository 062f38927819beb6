/*
 * The shell of the stand-in SUSE 11 host (see Suse11Host): echoes what is typed, ends every line it
 * sends with CRLF, and answers the account commands that the connectors send. It is not bash.
 */
package suse11;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Suse11Shell implements Command, Runnable {
	private final Suse11Host host;
	public final String user;
	private InputStream in;
	private OutputStream out;
	private ExitCallback callback;
	private int status = 0;
	private boolean exited = false;
	/* while passwd reads its hidden entries: the account, and the first entry once read */
	private Suse11Host.Account passwdAccount = null;
	private String firstEntry = null;

	public Suse11Shell(Suse11Host host, String user) {
		this.host = host;
		this.user = user;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * Error output is dropped, and every message, errors included, goes to standard output, unlike
	 * bash, which writes errors to standard error.
	 */
	public void setErrorStream(OutputStream err) {
	}

	public void setExitCallback(ExitCallback callback) {
		this.callback = callback;
	}

	public void start(ChannelSession channel, Environment env) throws IOException {
		synchronized (host) {
			host.sessions.add(this);
		}
		print(user + "@suse11:~> ");
		new Thread(this, "suse11-shell-" + user).start();
	}

	public void destroy(ChannelSession channel) {
		synchronized (host) {
			host.sessions.remove(this);
		}
	}

	public void run() {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while (!exited && (n = in.read(buf)) != -1) {
				for (int i = 0; i < n && !exited; i++) {
					if (buf[i] == '\r' || buf[i] == '\n') {
						typed(new String(line.toByteArray(), "UTF-8"));
						line.reset();
					} else {
						line.write(buf[i]);
						if (passwdAccount == null) {
							out.write(buf[i]);
						}
					}
				}
				out.flush();
			}
		} catch (IOException e) {
			// the channel is gone
		}
		destroy(null);
		callback.onExit(0);
	}

	private void typed(String line) throws IOException {
		print("\r\n");
		synchronized (host) {
			if (passwdAccount != null) {
				passwdEntry(line);
			} else {
				execute(split(line));
			}
		}
		if (!exited && passwdAccount == null) {
			print(user + "@suse11:~> ");
		}
	}

	private void passwdEntry(String entry) throws IOException {
		if (firstEntry == null) {
			firstEntry = entry;
			print("Reenter New Password: ");
			return;
		}
		if (!firstEntry.equals(entry)) {
			println("Sorry, passwords do not match.");
			status = 10;
		} else if (entry.length() == 0) {
			println("No password supplied.");
			status = 10;
		} else {
			passwdAccount.password = entry;
			println("Password changed.");
			status = 0;
		}
		passwdAccount = null;
		firstEntry = null;
	}

	private void execute(List<String> args) throws IOException {
		if (args.size() > 0 && "sudo".equals(args.get(0))) {
			args.remove(0);
		}
		if (args.isEmpty()) {
			return;
		}
		String cmd = args.get(0);
		String last = args.get(args.size() - 1);
		Suse11Host.Account acc = host.accounts.get(last);
		int previous = status;
		status = 0;
		if (cmd.equals("/bin/cat") && args.size() == 2 && last.equals("/etc/passwd")) {
			for (Suse11Host.Account a : host.accounts.values()) {
				println(a.name + ":x:" + a.uid + ":" + (a.uid == 0 ? 0 : 100) + ":" + a.name + ":" + a.home + ":" + a.shell);
			}
		} else if (cmd.equals("/usr/bin/passwd")
				&& (args.size() == 2 || args.size() == 3 && Arrays.asList("-S", "-l", "-u").contains(args.get(1)))) {
			if (acc == null) {
				println("passwd: Unknown user name '" + last + "'.");
				status = 1;
			} else if (args.size() == 2) {
				passwdAccount = acc;
				print("New Password: ");
			} else if (args.get(1).equals("-S")) {
				// Reports a fixed last-change date and fixed ageing fields for every account,
				// unlike passwd -S, which gives each account's own.
				println(acc.name + (acc.locked ? " LK" : " PS") + " 12/17/2026 0 99999 7 -1");
			} else {
				acc.locked = args.get(1).equals("-l");
				println("Password changed.");
			}
		} else if (cmd.equals("/usr/sbin/useradd") && args.size() % 2 == 0) {
			String home = "/home/" + last;
			String shell = "/bin/bash";
			for (int i = 1; i + 1 < args.size(); i += 2) {
				if (args.get(i).equals("-d")) {
					home = args.get(i + 1);
				} else if (args.get(i).equals("-s")) {
					shell = args.get(i + 1);
				}
			}
			if (acc != null) {
				println("useradd: Account `" + last + "' already exists.");
				status = 9;
			} else {
				host.useradd(last, home, shell);
			}
		} else if (cmd.equals("/usr/sbin/userdel") && args.size() == 2) {
			if (host.accounts.remove(last) == null) {
				println("userdel: Account `" + last + "' does not exist.");
				status = 6;
			}
		} else if (cmd.equals("id") && args.size() == 2) {
			if (acc == null) {
				println("id: " + last + ": No such user");
				status = 1;
			} else {
				// Gives gid 100(users) for every account, root included, while id reports the
				// account's own groups.
				println("uid=" + acc.uid + "(" + acc.name + ") gid=100(users) groups=100(users)");
			}
		} else if (cmd.equals("who") && args.size() == 1) {
			for (int i = 0; i < host.sessions.size(); i++) {
				// The login time is fixed, unlike who, which shows each session's own.
				println(host.sessions.get(i).user + "    pts/" + i + "        2026-12-17 09:00");
			}
		} else if (cmd.equals("echo") && args.size() == 2 && last.equals("$?")) {
			// Only echo $? is answered; any other echo falls through to command not found, unlike
			// bash.
			println(String.valueOf(previous));
		} else if (cmd.equals("exit") && args.size() == 1) {
			println("logout");
			exited = true;
		} else {
			println("-bash: " + cmd + ": command not found");
			status = 127;
		}
	}

	/* splits a line into words; single quotes and backslashes work as in sh */
	static List<String> split(String line) {
		// Double quotes stay literal characters here, unlike sh, which treats them as quotes too.
		List<String> args = new ArrayList<String>();
		StringBuffer word = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (!quoted && Character.isWhitespace(c)) {
				if (word != null) {
					args.add(word.toString());
					word = null;
				}
				continue;
			}
			if (word == null) {
				word = new StringBuffer();
			}
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == '\\' && !quoted && i + 1 < line.length()) {
				word.append(line.charAt(++i));
			} else {
				word.append(c);
			}
		}
		if (word != null) {
			args.add(word.toString());
		}
		return args;
	}

	private void println(String text) throws IOException {
		print(text + "\r\n");
	}

	private void print(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}
}
