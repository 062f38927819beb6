package com.adapter.validate;

public class CmdErrorValidate {
	/* 命令无法执行时的返回信息, id 查不到用户时的 No such user 不在其中 */
	private static final String[] ERRORSTR = { "command not found",
			"Permission denied", "No such file or directory" };

	/* 返回信息表明命令无法执行时为 true */
	public static boolean vailedMessage(String resultmsg) {
		for (int i = 0; i < ERRORSTR.length; i++) {
			if (resultmsg.contains(ERRORSTR[i])) {
				return true;
			}
		}
		return false;
	}
}
