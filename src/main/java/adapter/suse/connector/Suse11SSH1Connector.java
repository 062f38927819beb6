/*
 * Manages Linux accounts on a remote host over an interactive SSH shell. createConnector opens the
 * session, attaches the shell's output and input streams and records the prompt. After that, each
 * operation writes a command line, sleeps, and reads output until an expected marker appears.
 * resultmsg holds only the latest output, so callers parse it before their next send. cmdlog
 * gathers the formatted bytes of every read for the life of the object and is handed to logconn at
 * the end of each public operation, so getLogObj must run before any operation.
 */
package adapter.suse.connector;

import adapter.suse.connect.Suse11Connect;

import ch.ethz.ssh2.Session;

import com.adapter.exception.TrustmoException;
import com.adapter.param.AccountEntity;
import com.adapter.util.ByteUtil;
import com.adapter.util.SleepUtil;
import com.adapter.util.UnicodeTrans;
import com.adapter.validate.CmdErrorValidate;
import com.mindbright.ssh.SSHConsoleClient;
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

public class Suse11SSH1Connector implements SystemSuper{

	private Suse11Connect logconn;			//日志对象
	private OutputStream os = null;			//向目标写数据流
	private BufferedInputStream is = null;	//接受目标返回数据流
	private SSHConsoleClient sshProtocol = null;//ssh协议对象
	private Session sess = null;  //ssh通道对象
	/**
	 * Replaced by every read, so a caller must parse it right after its own send and before any
	 * other send.
	 */
	private String resultmsg = "";     //结果信息
	private ConnectorSuper connectorobj = null;//连接对象
	/**
	 * In milliseconds, counted from the start of a read, not from the write; zero turns the
	 * timeout check off in both getData variants.
	 */
	private long MAX_CMD_TIMEOUT = 5000;//默认5秒的数据读取超时
	/**
	 * Empty until createConnector sets it to the trimmed last line seen after login, and used as
	 * the marker that ends a read once the prompt returns.
	 */
	public String Delimiterstr = "";//系统默认的输入提示
	private StringBuffer cmdlog = new StringBuffer();//执行日志
	/**
	 * Only chmodpassword assigns this, and nothing clears it, so every later read on the same
	 * object also decodes through UnicodeTrans.
	 */
	private String fuctionName = "";//方法名
	
	@Override
	public List<AccountEntity> searchUser() throws TrustmoException,Exception {
		List<AccountEntity> beanL = new ArrayList<AccountEntity>();
		
		// The 800 ms sleep comes before the read, whose own timeout starts only after it.
		send("sudo /bin/cat /etc/passwd", 800, Delimiterstr);
		// resultmsg is split first because searchUserStatus sends one passwd -S per account and
		// overwrites it.
		String[] arrstr = resultmsg.replace("\r", "").split("\n");
		for(int i=0;i<arrstr.length;i++){
			// A passwd entry has seven colon fields, so echoed command text and the prompt are
			// skipped. split drops trailing empty strings, so an entry with an empty shell field
			// yields six and is skipped as well; "root:x:0:0:root:/root:/bin/bash" gives home
			// /root and shell /bin/bash.
			String[] userstr = arrstr[i].split(":");
			if(userstr.length == 7){
				Map<String, String> proM = new HashMap<String, String>();
				AccountEntity accountobj = new AccountEntity();
				accountobj.setAccountName(userstr[0]);
				proM.put("home", userstr[5]);
				proM.put("shell", userstr[6]);
				// Costs one more remote round trip per account.
				if(searchUserStatus(userstr[0])){
					accountobj.setAccountStatus("ACTIVE");
				}else{
					accountobj.setAccountStatus("INACTIVE");
				}
				accountobj.setAccountPro(proM);
				beanL.add(accountobj);
			}
		}
		
		logconn.execlog(cmdlog.toString());
		return beanL;
	}
	
	public boolean searchUserStatus(String usern) throws TrustmoException,Exception{
		boolean result = true;
		//锁定的用户
		String filter = usern + " LK ";
		StringBuffer cmd = new StringBuffer();
		cmd.append("sudo /usr/bin/passwd -S ");
		cmd.append(shellQuote(usern));
		send(cmd.toString(), 1000, Delimiterstr);
		if(resultmsg.contains(filter))
		{
			result = false;//锁定
		}
		else
		{
			result = true;//未锁定
		}
		return result;
	}
	
	public void chmodpassword(String upuser,String uppasswd) throws TrustmoException,Exception{
		fuctionName = "chmodpassword";
		// passwd 用户名, 然后两次输入新密码
		StringBuffer chmodcmd = new StringBuffer();
		chmodcmd.append("sudo /usr/bin/passwd ");
		chmodcmd.append(shellQuote(upuser));
		// The first send waits for whichever password prompt appears first. The two sends after it
		// give the new password and its confirmation, and the last one waits for the shell prompt.
		send(chmodcmd.toString(), 1500, "Password","新口令","密码");
		send(uppasswd, 300, "Password","新口令","密码");
		send(uppasswd, 300, Delimiterstr);
		// Checks the exit status of passwd.
		getExecResult();
		
		logconn.execlog(cmdlog.toString());
	}
	
	public void chmodstatus(String upuser,String status) throws TrustmoException,Exception{
		StringBuffer chmodcmd = new StringBuffer();
		if("ACTIVE".equals(status)){
			chmodcmd.append("sudo /usr/bin/passwd -u ");
		}else{
			chmodcmd.append("sudo /usr/bin/passwd -l ");
		}
		chmodcmd.append(shellQuote(upuser));
		send(chmodcmd.toString(), 1000, Delimiterstr);
		
		logconn.execlog(cmdlog.toString());
	}
	
	public void getExecResult() throws TrustmoException,Exception{
		boolean resultstatus = false;
		send("echo $?", 1000, Delimiterstr);
		String[] results = resultmsg.replace("\r", "").split("\n");
		for(int i=0;i<results.length;i++){
			// Succeeds if any output line is exactly "0". The echoed "echo $?" line never matches,
			// but a non-zero code such as "1" leads to the exception.
			if("0".equals(results[i])){
				resultstatus = true;
				break;
			}
		}
		if(!resultstatus){
			throw new TrustmoException("指令错误", "指令执行不成功");
		}
	}
	

	@Override
	public void addUser(Map<String,String> parameters,String username,String password) throws TrustmoException,Exception {
		StringBuffer addcmdstr = new StringBuffer();
		addcmdstr.append("sudo /usr/sbin/useradd ");
		
		//添加用户前先要检查该用户是否存在。
		if(!searchUserByUserName("id "+shellQuote(username))){
			throw new TrustmoException("创建账号异常","帐号已经存在");
		}
		
		// A null map or an empty value leaves out -d or -s, and useradd falls back to its
		// defaults.
		if(parameters != null && parameters.get("home") != null && parameters.get("home").length() > 0){
			addcmdstr.append(" -d "+shellQuote(parameters.get("home")));
		}
		if(parameters != null && parameters.get("shell") != null && parameters.get("shell").length() > 0){
			addcmdstr.append(" -s "+shellQuote(parameters.get("shell")));
		}
		addcmdstr.append(" "+shellQuote(username));
		send(addcmdstr.toString(), 1000, Delimiterstr);
		// The exit status checked here belongs to passwd, not to useradd.
		chmodpassword(username,password);
		
		logconn.execlog(cmdlog.toString());
	}
	
	public boolean searchUserByUserName(String cmd) throws TrustmoException,Exception{
		send(cmd, 1000, Delimiterstr);
		//uid=7002(timtest1) gid=50(staff) groups=50(staff)
		if(resultmsg.contains("uid=") && resultmsg.contains("gid="))
		{
			return false;
		}
		return true;
	}
	
	public void delUser(String upuser) throws TrustmoException,Exception{
		StringBuffer chmodcmd = new StringBuffer();
		chmodcmd.append("sudo /usr/sbin/userdel ");
		chmodcmd.append(shellQuote(upuser));
		//判断当前不能使用该账号.
		if(searchUserByOnLine(upuser,"who")){
			throw new TrustmoException("删除账号异常", "当前用户:"+upuser+",正在使用");
		}
		send(chmodcmd.toString(), 300, Delimiterstr);
		
		logconn.execlog(cmdlog.toString());
	}
	
	/**
	 * 类功能说明：先who判断用户是否用户,从linux标准类库中查看需指令：id、users、w、who、whoami
	 * @param username
	 * @return
	 */
	public boolean searchUserByOnLine(String username,String cmd) throws TrustmoException,Exception{
		send(cmd, 1000, Delimiterstr);
		
		String[] onlinestr = resultmsg.split("\n");
		boolean onlinestatus = false;
		for(int i=0;i<onlinestr.length;i++){
			// The first whitespace-separated column of a who line is taken as the login name, so
			// "alice pts/0 ..." gives alice.
			String uname = onlinestr[i].trim().split("\\s+")[0];
			if(uname.equals(username)){
				onlinestatus = true;
				break;
			}
		}
		
		return onlinestatus;
	}
	
	@Override
	public void updUser(Map<String,String> parameters,String username) throws TrustmoException,Exception {
		try{
			logconn.execlog("-------updUser--------");
		}catch(Exception e){
			
			throw new TrustmoException("修改账号异常", e);
		}
	}
	
	/**
	 * 类功能说明：获取命令执行完后的字符串,主要用于在下一个自动上传命令前的定位符。
	 *@throws TrustmoException
	 *@throws Exception
	 */
	public void setDelimiterstr() throws TrustmoException,Exception{
		//发送直接获取结果的最后一行作为提示符
		try{
		String[] sts = resultmsg.split("\n");
		// After the "\r\t" probe, the last line is the prompt; trimming drops its trailing space,
		// for example "host:~ # " becomes "host:~ #".
		Delimiterstr = sts[sts.length-1].trim();
		}catch(Exception e){
			throw new TrustmoException("获取设备提示异常", e);
		}
	}
	
	//初始化标化通道连接
	public void initializeChannelShell() throws TrustmoException,Exception {
		is = new BufferedInputStream(sshProtocol.getStdOut());
        os = sshProtocol.getStdIn();
	}
	
	public void createConnector(Map<String,String> paramM) throws TrustmoException,Exception {
		String ip = "127.0.0.1";
		int port = 22;
		String host = paramM.get("url");
		String username = paramM.get("lgname");
		String password = paramM.get("lgpwd");
		if(host.contains(":")){
			ip = host.split(":")[0];
			port = Integer.parseInt(host.split(":")[1]);
		}else{
			ip = host;
		}
		try{
			connectorobj= ProtocolFactory.getConnectorInstance("SSH1Connector");
			sshProtocol = (SSHConsoleClient) connectorobj.connect(ip,port,username,password);
		}catch(Exception e){
			throw new TrustmoException("创建连接异常", e);
		}
		// shell() returning false is reported as wrong credentials.
		if(!sshProtocol.shell()){
			throw new TrustmoException("登录认证异常", "用户名:"+username+",密码不正确");
		}
		
		initializeChannelShell();
		
		// With no markers the read ends at the first non-blank chunk, and setDelimiterstr depends
		// on that resultmsg.
		send("\r\t", 1000);
		setDelimiterstr();
	}
	
	@Override
	public void endCurrentSession() throws TrustmoException,Exception {
		try{
			// Sent without markers, so any non-blank reply ends the read.
			send("exit", 1000);
		} catch (IOException e) {
			throw new TrustmoException("断开连接异常", e);
		} finally {
			// The session closes even when the exit read fails.
			if(sshProtocol != null){
				sshProtocol.close();
			}
			closeConn();
		}
	}

	public void closeConn() throws IOException{
		// Only drops the references. After this, send and getData throw until
		// initializeChannelShell runs again.
		if(os != null)os = null;
		if(is != null)is = null;
	}

	public void send(String msg,long time,String ...resutstr) throws TrustmoException,Exception {
		if (os == null) {
			throw new TrustmoException("推送指令异常", "不能发送数据,数据流对象(os)未被初始化");
		}
		if(msg == null){
			throw new TrustmoException("推送指令异常", "不能推送指令,指令为null");
		}
		// The trailing newline is what makes the shell run the line; a value that already ends
		// with one is sent unchanged.
		if(!msg.endsWith("\n")) {
			msg += "\n";
		}
		try {
			os.write(msg.getBytes("UTF-8"));
			os.flush();
		} catch (IOException e) {
			throw new TrustmoException("推送指令异常", e);
		}
		// The fixed sleep lets output build up before polling begins.
		SleepUtil.sleep(time);
		getData(resutstr);
	}
	
	/**
	 * Unlike the marker-driven variant, this one ends on quiet: once data has arrived and none is
	 * pending, it waits two seconds a single time and stops if still nothing is pending. It
	 * decodes the bytes as GBK.
	 */
	public void getData() throws TrustmoException,Exception {
		if (is == null) {
			throw new TrustmoException("获取返回数据异常", "不能获取数据,数据流对象(is)未被初始化");
		}
		
		Date start = new Date();
		long startTime = start.getTime();
		List<byte[]> tempsByte = new ArrayList<byte[]>();
		
		//增加功能多次返回
		int size = 0;// 输入流长度个数数
		int endcount = 0;
		int bytesRead = 0;
		while (true) {
			bytesRead = 0;
			byte[] fromHost = new byte[99999];
			Date end = new Date();
			long endTime = end.getTime();
			if (MAX_CMD_TIMEOUT != 0 && endTime - startTime > MAX_CMD_TIMEOUT) {
				throw new TrustmoException("获取返回数据异常", "获取数据超时,超时时间为:"+(MAX_CMD_TIMEOUT/1000)+"秒");
			}
			try {
				// size is the available count taken just before the last read, so this branch
				// needs at least one earlier read that saw pending data.
				if (is.available() == 0 && size > 0) {
					SleepUtil.sleep(2000);
					endcount = 1;
				}
				// 等待后仍无新数据时结束读取
				if (is.available() != 0 || size <= 0 || endcount != 1) {
					// When nothing is pending, read blocks until bytes arrive, and the timeout is
					// only checked on the next pass.
					size = is.available();
					bytesRead = is.read(fromHost, 0, 99999);
					if (bytesRead == -1) {
						throw new TrustmoException("获取返回数据异常", "读取数据源出现错误");
					}
					tempsByte.add(Arrays.copyOfRange(fromHost,0,bytesRead));
					SleepUtil.sleep(200);
					continue;
				}
			} catch (IOException e) {
				throw new TrustmoException("获取返回数据异常", e);
			}
			
			try {
				byte[] bytestr = ByteUtil.getBytesByListS(tempsByte);
				cmdlog.append(ByteUtil.getFengzhuangStr(bytestr, bytestr.length));
				// GBK here, while the variadic variant uses UTF-8 or UnicodeTrans.
				resultmsg = new String(bytestr, 0, bytestr.length, "GBK");
				if (CmdErrorValidate.vailedMessage(resultmsg)) {
					throw new TrustmoException("命令执行验证", "命令执行错误,执行日志:" + resultmsg);
				}
				return;
			} catch (IOException e) {
				throw new TrustmoException("获取返回数据异常", e);
			}
		}
	}
	
	public void getData(String ...resutstr) throws TrustmoException,Exception {
		if (is == null) {
			throw new TrustmoException("获取返回数据异常", "不能获取数据,数据流对象(is)未被初始化!!!!!!");
		}
		
		Date start = new Date();
		long startTime = start.getTime();
		String resultlog = new String();
		List<byte[]> tempsByte = new ArrayList<byte[]>();
		int bytesRead = 0;
		while (true) {
			bytesRead = 0;
			byte[] fromHost = new byte[99999];
			Date end = new Date();
			long endTime = end.getTime();
			if (MAX_CMD_TIMEOUT != 0 && endTime - startTime > MAX_CMD_TIMEOUT) {
				throw new TrustmoException("获取返回数据异常", "获取数据超时,超时时间为:"+(MAX_CMD_TIMEOUT/1000)+"秒");
			}
			try {
				// Polls every 100 ms, so the timeout check runs even while the host is silent.
				if (is.available() == 0) {
					SleepUtil.sleep(100);
					continue;
				}
				bytesRead = is.read(fromHost, 0, 99999);
				if (bytesRead == -1) {
					throw new TrustmoException("获取返回数据异常", "读取数据源出现错误");
				}
				tempsByte.add(Arrays.copyOfRange(fromHost,0,bytesRead));
				String temp = "";
				// Password prompts may come back in Chinese, so this path uses UnicodeTrans
				// instead of plain UTF-8.
				if(fuctionName.equals("chmodpassword")){
					temp = UnicodeTrans.getResultZhongwen(fromHost, bytesRead);
				}else{
					temp = new String(fromHost, 0, bytesRead, "UTF-8");
				}
				resultlog = resultlog + temp;
				// With markers, the read stops only when ByteUtil.vailed_ResultStr accepts one of
				// them against the whole text so far, not just the latest chunk.
				if(resultlog.trim().length() > 0 && resutstr.length > 0){
					boolean inputstatus = false;
					for(int i=0;i<resutstr.length;i++){
						if (ByteUtil.vailed_ResultStr(resultlog,resutstr[i])) {
								inputstatus = true;
								resultmsg = resultlog;
							break;
						}
						// Each marker that does not match adds 300 ms, so three prompt markers
						// cost up to 900 ms per chunk.
						SleepUtil.sleep(300);
					}
					if(inputstatus)break;
				}else{
					// With no markers, which is the empty array send passes when given none, the
					// first non-blank text ends the read.
					if(resultlog.trim().length() > 0 && resutstr != null) {
						resultmsg = resultlog;
						break;
					}
					SleepUtil.sleep(300);
				}
			} catch (IOException e) {
				throw new TrustmoException("获取返回数据异常", e);
			}
		}
		try {
			byte[] bytestr = ByteUtil.getBytesByListS(tempsByte);
			cmdlog.append(ByteUtil.getFengzhuangStr(bytestr, bytestr.length));
			// The decoded text becomes resultmsg, while cmdlog gets the raw bytes formatted by
			// ByteUtil. CmdErrorValidate can still turn a completed read into an exception.
			resultmsg = resultlog;
			if (CmdErrorValidate.vailedMessage(resultmsg)) {
				throw new TrustmoException("命令执行验证", "命令执行错误,执行日志:" + resultmsg);
			}
		} catch (IOException e) {
			throw new TrustmoException("获取返回数据异常", e);
		}
	}
	
	@Override
	public  void getLogObj(Suse11Connect logconn){
		this.logconn = logconn;
	}
	
	private static String shellQuote(String value) {
		// Each single quote becomes '\'' (close the quote, add an escaped quote, reopen), so o'k
		// becomes 'o'\''k'. A null value throws NullPointerException.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public static void main(String[] args){
		Suse11SSH1Connector obj = new Suse11SSH1Connector();
		try {
			Map<String,String> paramM = new HashMap<String,String>();
			// createConnector reads only url, lgname and lgpwd, and searchUser reads no map, so
			// the home and shell entries have no effect here.
			paramM.put("home","/home/timtest8888");
			paramM.put("shell", "/bin/csh");
			// Expects three arguments, the host (optionally with :port), the login name and the
			// password; fewer throw ArrayIndexOutOfBoundsException, which the generic catch
			// prints.
			paramM.put("url", args[0]);
			paramM.put("lgname", args[1]);
			paramM.put("lgpwd", args[2]);
			obj.getLogObj(new Suse11Connect());
			obj.createConnector(paramM);
			
			obj.searchUser();
			System.out.println(obj.cmdlog);
			obj.endCurrentSession();
		}catch(TrustmoException e){
			System.out.println(e.getTitle()+":"+e.getMsgDes());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
