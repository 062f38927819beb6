/*
 * Carries a title and a description separately, and the message joins them as title:description.
 * The cause form uses the cause's string as the description and also keeps the cause itself.
 */
package com.adapter.exception;

/**
 * 适配器异常 title 为异常标题 msgDes 为异常描述
 */
public class TrustmoException extends Exception {
	private static final long serialVersionUID = 1L;
	private String title = "";
	private String msgDes = "";

	public TrustmoException(String title, String msgDes) {
		super(title + ":" + msgDes);
		this.title = title;
		this.msgDes = msgDes;
	}

	public TrustmoException(String title, Throwable e) {
		this(title, String.valueOf(e));
		initCause(e);
	}

	public String getTitle() {
		return title;
	}

	public String getMsgDes() {
		return msgDes;
	}
}
