/*
 * Wraps a java.util.logging logger named after this class, and execlog records each message at
 * INFO level.
 */
package adapter.suse.connect;

import java.util.logging.Logger;

/**
 * 日志对象 连接器把执行日志交给它记录
 */
public class Suse11Connect {
	private static final Logger log = Logger.getLogger(Suse11Connect.class
			.getName());

	/* 记录执行日志 */
	public void execlog(String msg) {
		log.info(msg);
	}
}
