/*
 * Manages user accounts on a SUSE 11 host through one interactive SSH shell. createConnector
 * splits host:port, logs in through the SSH protocol factory, opens a shell on a pseudo-terminal
 * and saves the last output line as the prompt. Account methods build sudo commands with
 * single-quoted arguments and pass them to send. send writes one line, sleeps, then reads until
 * one of the given marker strings appears. Each read leaves its decoded text in the shared
 * resultmsg field and appends the raw bytes to cmdlog. Callers must call getLogObj and
 * createConnector before any operation, and endCurrentSession last.
 */
package adapter.suse.connector;

import adapter.suse.connect.Suse11Connect;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.adapter.exception.TrustmoException;
import com.adapter.param.AccountEntity;
import com.adapter.util.ByteUtil;
import com.adapter.util.SleepUtil;
import com.adapter.util.UnicodeTrans;
import com.adapter.validate.CmdErrorValidate;
import com.trustmo.connector.ConnectorSuper;
import com.trustmo.connector.ProtocolFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All fields are per-instance shared state, so interleaved calls on one instance would mix their
 * output in resultmsg and cmdlog.
 */
public class Suse11SSHConnector implements SystemSuper {
	/**
	 * Set by getLogObj; most operations call execlog on it, so it must be set before they run.
	 */
	private Suse11Connect logconn = null;
	protected OutputStream os = null;
	protected BufferedInputStream is = null;
	protected Connection sshProtocol = null;
	protected Session sess = null;
	/**
	 * Holds the text of the latest read; every send overwrites it, so callers parse it right after
	 * their own send.
	 */
	private String resultmsg = "";// 返回的串
	private ConnectorSuper connectorobj = null;
	/**
	 * In milliseconds, counted from the start of each read loop; the sleep inside send is not
	 * counted. A value of 0 disables the check.
	 */
	private long MAX_CMD_TIMEOUT = 5 * 1000;// 单条指令最大超时时间
	/**
	 * Empty until createConnector runs setDelimiterstr; ordinary commands pass it to send as the
	 * marker that ends the read.
	 */
	public String Delimiterstr = "";// 终端提示符
	/**
	 * Grows with every read and is never cleared, so each execlog call receives the whole session
	 * history so far.
	 */
	private StringBuffer cmdlog = new StringBuffer();
	/**
	 * Once chmodpassword sets this, it is never reset in the shown code, so every later
	 * marker-based read uses UnicodeTrans decoding.
	 */
	private String fuctionName = "";// 调用函数名称

	/**
	 * Command-line entry: args are url (host or host:port), login name and password; it lists
	 * users and prints the raw command log.
	 */
	public static void main(String[] args) {

		Suse11SSHConnector obj = new Suse11SSHConnector();
		try {

			Map<String, String> paramM = new HashMap<String, String>();
			paramM.put("url", args[0]);
			paramM.put("lgname", args[1]);
			paramM.put("lgpwd", args[2]);
			obj.getLogObj(new Suse11Connect());
			obj.createConnector(paramM);
			obj.searchUser();
			System.out.println(obj.cmdlog);
			obj.endCurrentSession();

		} catch (TrustmoException e) {
			System.out.println(e.getTitle() + ":" + e.getMsgDes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 对用户查询 root$ cat /etc/passwd
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public List<AccountEntity> searchUser() throws TrustmoException, Exception {
		List<AccountEntity> beanL = new ArrayList<AccountEntity>();
		String[] arrstr;
		send("sudo /bin/cat /etc/passwd", 800, Delimiterstr);
		// The output is split before the loop because each searchUserStatus call below overwrites
		// resultmsg.
		arrstr = resultmsg.replace("\r", "").split("\n");
		for (int i = 0; i < arrstr.length; i++) {
			String[] userstr = arrstr[i].split(":");
			// Only lines with exactly seven colon fields count, which drops the echoed command and
			// the prompt; e.g. "bob:x:1000:100::/home/bob:/bin/bash" gives name bob, home
			// /home/bob, shell /bin/bash. String.split drops trailing empty fields, so a line with
			// an empty shell field has six parts and is skipped.
			if (userstr.length == 7) {
				Map<String, String> proM = new HashMap<String, String>();
				AccountEntity accountobj = new AccountEntity();
				accountobj.setAccountName(userstr[0]);
				proM.put("home", userstr[5]);
				proM.put("shell", userstr[6]);
				// One passwd -S round trip per account.
				if (searchUserStatus(userstr[0])) {
					accountobj.setAccountStatus("ACTIVE");
				} else {
					accountobj.setAccountStatus("INACTIVE");
				}
				accountobj.setAccountPro(proM);
				beanL.add(accountobj);
			}
		}
		logconn.execlog(cmdlog.toString());
		return beanL;
	}

	/**
	 * 查询用户状态 主要是看状态串中是否含有 LK
	 * 
	 * @return true 是 正常状态 false是 禁用状态
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public boolean searchUserStatus(String usern) throws TrustmoException,
			Exception {
		// passwd -S prints the name followed by a status code; only the exact text "name LK "
		// counts as locked, so any other output, including an error message, reports the account
		// as active.
		String filter = usern + " LK ";
		StringBuffer cmd = new StringBuffer();
		cmd.append("sudo /usr/bin/passwd -S ");
		cmd.append(shellQuote(usern));
		send(cmd.toString(), 1000, Delimiterstr);
		if (resultmsg.contains(filter)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 用户修改密码 先虚拟 键入密码
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void chmodpassword(String upuser, String uppasswd)
			throws TrustmoException, Exception {
		// Set before the first send so the marker-based read decodes these prompts with
		// UnicodeTrans.
		fuctionName = "chmodpassword";
		StringBuffer chmodcmd = new StringBuffer();
		chmodcmd.append("sudo /usr/bin/passwd ");
		chmodcmd.append(shellQuote(upuser));
		// The prompt words cover English and Chinese systems; the first send waits for the
		// new-password prompt and the second for the retype prompt.
		send(chmodcmd.toString(), 1500, "Password", "新口令", "密码");
		send(uppasswd, 300, "Password", "新口令", "密码");
		// The retyped password ends at the shell prompt, after which getExecResult checks passwd's
		// exit status.
		send(uppasswd, 300, Delimiterstr);
		getExecResult();
		logconn.execlog(cmdlog.toString());
	}

	/**
	 * 根据 status 对用户状态进行修改
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void chmodstatus(String upuser, String status)
			throws TrustmoException, Exception {
		StringBuffer chmodcmd = new StringBuffer();
		// Any status other than exactly "ACTIVE", null included, locks the account with -l.
		if ("ACTIVE".equals(status)) {
			chmodcmd.append("sudo /usr/bin/passwd -u ");
		} else {
			chmodcmd.append("sudo /usr/bin/passwd -l ");
		}
		chmodcmd.append(shellQuote(upuser));
		send(chmodcmd.toString(), 1000, Delimiterstr);
		logconn.execlog(cmdlog.toString());
	}

	/**
	 * suse linux 下返回的运行结果是否正确
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void getExecResult() throws TrustmoException, Exception {
		boolean resultstatus = false;
		// echo $? prints the previous command's exit status; the check passes when any output line
		// is exactly "0". The echoed command line itself never matches.
		send("echo $?", 1000, Delimiterstr);
		String results[] = resultmsg.replace("\r", "").split("\n");
		for (int i = 0; i < results.length; i++) {
			if ("0".equals(results[i])) {
				resultstatus = true;
				break;
			}
		}
		if (!resultstatus) {
			throw new TrustmoException("指令错误", "指令执行不成功");
		}
	}

	/**
	 * 使用 useradd 增加用户
	 * 
	 * 1、机器没有这个账户则直接增加
	 * 
	 * 2、如果已经有这个用户了，则报异常
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void addUser(Map<String, String> parameters, String username,
			String password) throws TrustmoException, Exception {
		StringBuffer addcmdstr = new StringBuffer();
		addcmdstr.append("sudo /usr/sbin/useradd ");
		// searchUserByUserName returns true when the account is absent, so an existing account
		// throws before useradd is sent.
		if (!(searchUserByUserName("id " + shellQuote(username)))) {
			throw new TrustmoException("创建账号异常", "帐号已经存在");
		}
		// Home and shell options are added only when present and non-empty; otherwise useradd uses
		// its defaults.
		if (parameters != null && parameters.get("home") != null
				&& parameters.get("home").length() > 0) {
			addcmdstr.append(" -d " + shellQuote(parameters.get("home")));
		}

		if (parameters != null && parameters.get("shell") != null
				&& parameters.get("shell").length() > 0) {
			addcmdstr.append(" -s " + shellQuote(parameters.get("shell")));
		}
		addcmdstr.append(" " + shellQuote(username));
		send(addcmdstr.toString(), 1000, Delimiterstr);
		// The password is set after creation; chmodpassword also calls execlog, so the log object
		// receives the cumulative cmdlog twice.
		chmodpassword(username, password);
		logconn.execlog(cmdlog.toString());
	}

	/**
	 * suse 11 下 查询用户方法 调用 id 用户名
	 * 返回 false 存在 true 不存在
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public boolean searchUserByUserName(String cmd) throws TrustmoException, Exception {
		send(cmd, 1000, Delimiterstr);
		// id prints both "uid=" and "gid=" only for an existing account; any other output, such as
		// a no-such-user error, returns true.
		if (resultmsg.contains("uid=") && resultmsg.contains("gid=")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 更新 账户 目前只记录日志
	 * 
	 * @param parameters
	 * @param username
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void updUser(Map<String, String> parameters, String username)
			throws TrustmoException, Exception {
		try {
			// Only a marker line is logged; no command is sent to the host.
			logconn.execlog("-------updUser--------");
		} catch (Exception e) {
			throw new TrustmoException("修改账号异常", e);
		}
	}

	/**
	 * suse 11 下删除帐号方法 用户正在使用时报异常
	 * 
	 * @param upuser
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void delUser(String upuser) throws TrustmoException, Exception {
		StringBuffer chmodcmd = new StringBuffer();
		chmodcmd.append("sudo /usr/sbin/userdel ");
		chmodcmd.append(shellQuote(upuser));
		// 判断用户是否被使用
		if (searchUserByOnLine(upuser,"who")) {
			throw new TrustmoException("删除账号异常","当前用户:"+upuser+",正在使用");
		}
		send(chmodcmd.toString(), 300, Delimiterstr);
		logconn.execlog(cmdlog.toString());
	}

	/**
	 * suse 11 下查询用户是否登陆
	 * 
	 * @param username
	 * @param cmd
	 * @return true 登陆了 false 没登陆
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public boolean searchUserByOnLine(String username, String cmd)
			throws TrustmoException, Exception {
		send(cmd, 1000, Delimiterstr);
		// Lines from who keep their trailing "\r"; the trim inside the loop removes it before the
		// first field is compared.
		String[] onlinestr = resultmsg.split("\n");
		boolean onlinestatus = false;
		for (int i = 0; i < onlinestr.length; i++) {
			// Only the first field is the user name, so a line for "bob2" does not count as "bob".
			if ((onlinestr[i].trim()).split("\\s+")[0].equals(username)) {
				onlinestatus = true;
				break;
			}
		}
		return onlinestatus;
	}

	/**
	 * 获取命令行提示符
	 */
	public void setDelimiterstr() throws TrustmoException, Exception {
		try {
			String[] sts = resultmsg.split("\n");
			// The last line of the latest output is taken as the prompt, e.g. output ending in
			// "user@host:~>" sets Delimiterstr to that text.
			this.Delimiterstr = sts[sts.length - 1].trim();
		} catch (Exception e) {
			throw new TrustmoException("获取设备提示异常", e);
		}
	}

	/**
	 * 初始化数据流
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	public void initializeChannelShell() throws TrustmoException, Exception {

		// A shell is opened only when none exists; endCurrentSession resets sess to null so a
		// later createConnector opens a fresh one.
		if (sess == null) {
			try {
				sess = sshProtocol.openSession();
				// A pseudo-terminal is requested so interactive programs such as passwd show their
				// prompts on this stream.
				sess.requestDumbPTY();
				sess.startShell();
				is = new BufferedInputStream(sess.getStdout());
				os = sess.getStdin();
			} catch (IOException e) {
				throw new TrustmoException("初始化异常", e);
			}
		}
	}

	/**
	 * 创建一个SshConnector 的具体连接 主要是实现登陆连接 paramM 包括 1.登陆URL(String)
	 * 2.登陆帐号(String) 3.登陆密码(String)
	 * 
	 * @param paramM
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void createConnector(Map<String, String> paramM)
			throws TrustmoException, Exception {
		String ip = "127.0.0.1";
		int port = 22;
		String host = paramM.get("url");
		String username = paramM.get("lgname");
		String password = paramM.get("lgpwd");
		// 处理IP地址

		if (host.contains(":")) {
			ip = host.split(":")[0];
			port = Integer.parseInt(host.split(":")[1]);
		} else {
			ip = host;
		}
		this.connectorobj = ProtocolFactory.getConnectorInstance("SSHConnector");
		sshProtocol = (Connection) connectorobj.connect(ip, port, username, password);
		// A null connection from the factory is reported as a login failure.
		if (sshProtocol == null) {
			throw new TrustmoException("登录认证异常", "用户名:" + username
					+ ",密码:******,不正确");
		}
		initializeChannelShell();
		// No markers are passed, so the read ends at the first non-blank output, which is then
		// checked for "incorrect" in any case.
		send("\r\t", 1000);
		if (resultmsg.toUpperCase().contains("incorrect".toUpperCase())) {
			// 验证用户名是否正确
			throw new TrustmoException("登录认证异常", "用户名:" + username
					+ ",密码:******,不正确");
		}
		// The prompt is taken from the same output the login check just read.
		setDelimiterstr();
	}

	/**
	 * 断开与设备连接
	 * 
	 * @throws TrustmoException
	 * @throws Exception
	 */
	@Override
	public void endCurrentSession() throws TrustmoException, Exception {
		try {
			// No markers are passed, so this returns at the first non-blank output after exit.
			send("exit", 1000);
		} catch (IOException e) {
			throw new TrustmoException("断开连接异常", e);
		} finally {
			// The connection closes even when the exit read fails, and sess is dropped so that a
			// later createConnector opens a new shell.
			if (this.sshProtocol != null) {
				sshProtocol.close();
			}
			sess = null;
			this.closeConn();
		}
	}

	/**
	 * Only drops the stream references, so send and getData throw until a new shell is opened.
	 */
	public void closeConn() throws IOException {
		if (os != null) {
			os = null;
		}
		if (is != null) {
			is = null;
		}

	}

	/* 推送数据 */
	public void send(String msg, long time, String... resutstr)
			throws TrustmoException, Exception {
		// Order matters: write the line, sleep for time milliseconds, then read; the read's
		// timeout clock starts only after the sleep.
		if (os == null) {
			throw new TrustmoException("推送指令异常", "不能发送数据,数据流对象(os)未被初始化");
		}
		if (msg == null) {
			throw new TrustmoException("推送指令异常", "不能推送指令,指令为null");
		}
		// A trailing newline makes the shell execute the line.
		if (!msg.endsWith("\n")) {
			msg += "\n";
		}
		try {
			os.write(msg.getBytes("UTF-8"));
			os.flush();
		} catch (IOException e) {
			throw new TrustmoException("推送指令异常", e);
		}
		// 等待数据
		SleepUtil.sleep(time);
		// When the caller gives no markers, resutstr is an empty array and the read ends at the
		// first non-blank chunk.
		getData(resutstr);
	}

	/* 获取无提示返回的返回值，读到没有新数据为止 */
	public void getData() throws TrustmoException, Exception {
		if (is == null) {
			throw new TrustmoException("获取返回数据异常",
					"不能获取数据,数据流对象(is)未被初始化");
		}
		// Reads until the stream goes idle rather than until a marker appears, and decodes the
		// result as GBK.
		Date start = new Date();
		long startTime = start.getTime();
		List<byte[]> tempsByte = new ArrayList<byte[]>();
		int bytesRead = 0;
		byte fromHost[] = null;
		int size = 0;
		Date end = null;
		long endTime = 0;
		int endcount = 0;
		while (true) {
			fromHost = new byte[99999];
			end = new Date();
			endTime = end.getTime();
			// The 2-second idle waits count toward this limit, so a few slow chunks can reach the
			// 5-second timeout.
			if (MAX_CMD_TIMEOUT != 0 && (endTime - startTime) > MAX_CMD_TIMEOUT) {
				throw new TrustmoException("获取返回数据异常", "获取数据超时,超时时间为:"
						+ (MAX_CMD_TIMEOUT / 1000) + "秒");
			}
			try {
				// Once data has arrived, an empty stream triggers a 2-second wait; if it is still
				// empty afterwards the loop ends. Before any data, read blocks until output comes.
				if (is.available() == 0 && size > 0) {
					SleepUtil.sleep(2000);
					endcount = 1;
				}
				if (is.available() == 0 && size > 0 && endcount == 1) {
					break;
				} else {
					size = is.available();
					bytesRead = is.read(fromHost, 0, 99999);
					if (bytesRead != -1) {
						tempsByte.add(Arrays.copyOfRange(fromHost, 0, bytesRead));
						SleepUtil.sleep(200);
					} else {
						throw new TrustmoException("获取返回数据异常",
								"读取数据源出现错误");
					}
				}
			} catch (IOException e) {
				throw new TrustmoException("获取返回数据异常", e);
			}
		}
		try {
			byte[] bytestr = ByteUtil.getBytesByListS(tempsByte);
			cmdlog.append(ByteUtil.getFengzhuangStr(bytestr, bytestr.length));
			// This overload decodes the result as GBK, while the marker-based read decodes as UTF-8.
			resultmsg = new String(bytestr, 0, bytestr.length, "GBK");
			// Output that CmdErrorValidate flags as an error is thrown with the full text
			// attached.
			if (CmdErrorValidate.vailedMessage(resultmsg)) {
				throw new TrustmoException("命令执行验证", "命令执行错误,执行日志:"
						+ resultmsg);
			}
		} catch (IOException e) {
			throw new TrustmoException("获取返回数据异常", e);
		}
	}

	/* 获取有提示返回的返回值，读到出现任一提示串为止 */
	public void getData(String... resutstr) throws TrustmoException, Exception {
		if (is == null) {
			throw new TrustmoException("获取返回数据异常",
					"不能获取数据,数据流对象(is)未被初始化!!!!!!");
		}
		Date start = new Date();
		long startTime = start.getTime();
		String resultlog = new String();
		List<byte[]> tempsByte = new ArrayList<byte[]>();
		int bytesRead = 0;
		for (;;) {
			byte fromHost[] = new byte[99999];
			Date end = new Date();
			long endTime = end.getTime();
			if (MAX_CMD_TIMEOUT != 0 && (endTime - startTime) > MAX_CMD_TIMEOUT) {
				throw new TrustmoException("获取返回数据异常", "获取数据超时,超时时间为:"
						+ (MAX_CMD_TIMEOUT / 1000) + "秒");
			}
			try {
				// Polls every 100 ms while nothing is buffered; the timeout check above bounds the
				// wait.
				if (is.available() == 0) {
					SleepUtil.sleep(100);
				} else {
					bytesRead = is.read(fromHost, 0, 99999);
					if (bytesRead != -1) {
						tempsByte.add(Arrays.copyOfRange(fromHost, 0, bytesRead));
						String temp = "";
						if (fuctionName.equals("chmodpassword")) {
							temp = UnicodeTrans.getResultZhongwen(fromHost,
									bytesRead);
						} else {
							temp = new String(fromHost, 0, bytesRead, "UTF-8");
						}
						resultlog = resultlog + temp;
						// Matching runs on all text received so far, so a marker split across two
						// chunks is still found. Each marker that fails adds 300 ms, e.g. three
						// unmatched prompt words add 900 ms per chunk toward the timeout.
						if (resultlog.trim().length() > 0
								&& resutstr.length > 0) {
							boolean inputstatus = false;
							for (int i = 0; i < resutstr.length; i++) {

								if (ByteUtil.vailed_ResultStr(resultlog,
										resutstr[i])) {
									inputstatus = true;
									resultmsg = resultlog;
									break;
								} else {
									SleepUtil.sleep(300);
								}
							}
							if (inputstatus) {
								break;
							}
						} else if (resultlog.trim().length() > 0
								&& resutstr != null) {
							resultmsg = resultlog;
							break;
						} else {
							// Whitespace-only output is kept and the loop waits for more.
							SleepUtil.sleep(300);
						}
					} else {
						throw new TrustmoException("获取返回数据异常",
								"读取数据源出现错误");
					}
				}
			} catch (IOException e) {
				throw new TrustmoException("获取返回数据异常", e);
			}
		}
		try {
			byte[] bytestr = ByteUtil.getBytesByListS(tempsByte);
			this.cmdlog.append(ByteUtil.getFengzhuangStr(bytestr,
					bytestr.length));
			// resultmsg always ends up as the full accumulated text, whichever branch ended the
			// loop.
			resultmsg = resultlog;
			if (CmdErrorValidate.vailedMessage(resultmsg)) {
				throw new TrustmoException("命令执行验证", "命令执行错误,执行日志:"
						+ resultmsg);
			}
		} catch (IOException e) {
			throw new TrustmoException("获取返回数据异常", e);
		}
	}

	/* 获取logconn 即日志记录对象 */
	public void getLogObj(Suse11Connect logconn) {
		this.logconn = logconn;
	}

	/* 将参数作为单个 shell 参数引用 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), e.g. o'neil becomes 'o'\''neil'; null becomes the text 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

}
