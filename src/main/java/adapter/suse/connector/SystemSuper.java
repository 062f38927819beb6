/*
 * Declares the account-management calls that a platform makes on one host connector. It opens a
 * session from a parameter map; lists, adds, updates and deletes accounts; locks or unlocks them;
 * changes passwords; checks existence, status and logins; then ends the session. The tests call
 * getLogObj, then createConnector, before any other call.
 */
package adapter.suse.connector;

import adapter.suse.connect.Suse11Connect;

import com.adapter.exception.TrustmoException;
import com.adapter.param.AccountEntity;

import java.util.List;
import java.util.Map;

/**
 * 平台调用的帐号管理接口
 */
public interface SystemSuper {

	public List<AccountEntity> searchUser() throws TrustmoException, Exception;

	public boolean searchUserStatus(String usern) throws TrustmoException,
			Exception;

	public void chmodpassword(String upuser, String uppasswd)
			throws TrustmoException, Exception;

	public void chmodstatus(String upuser, String status)
			throws TrustmoException, Exception;

	public void getExecResult() throws TrustmoException, Exception;

	public void addUser(Map<String, String> parameters, String username,
			String password) throws TrustmoException, Exception;

	public boolean searchUserByUserName(String cmd) throws TrustmoException,
			Exception;

	public void updUser(Map<String, String> parameters, String username)
			throws TrustmoException, Exception;

	public void delUser(String upuser) throws TrustmoException, Exception;

	public boolean searchUserByOnLine(String username, String cmd)
			throws TrustmoException, Exception;

	/**
	 * The tests pass url as host:port, with lgname and lgpwd as the login name and password.
	 */
	public void createConnector(Map<String, String> paramM)
			throws TrustmoException, Exception;

	public void endCurrentSession() throws TrustmoException, Exception;

	public void getLogObj(Suse11Connect logconn);
}
