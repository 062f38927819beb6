/*
 * Holds one account as searchUser returns it: a name, a status string and a property map. The
 * tests expect ACTIVE or INACTIVE as the status, and home and shell in the map. The setter stores
 * the given map itself.
 */
package com.adapter.param;

import java.util.Map;

/**
 * 帐号信息 accountPro 中存 home 和 shell
 */
public class AccountEntity {
	private String accountName;
	private String accountStatus;
	private Map<String, String> accountPro;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public Map<String, String> getAccountPro() {
		return accountPro;
	}

	public void setAccountPro(Map<String, String> accountPro) {
		this.accountPro = accountPro;
	}
}
