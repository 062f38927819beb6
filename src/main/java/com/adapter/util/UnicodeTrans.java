/*
 * Decodes host output that may carry Chinese prompts, trying strict UTF-8 first and falling back
 * to GBK.
 */
package com.adapter.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public class UnicodeTrans {

	/* 解码一段返回数据(可能含 新口令、密码 等中文提示): 合法 UTF-8 按 UTF-8, 否则按 GBK */
	public static String getResultZhongwen(byte[] fromHost, int length) {
		ByteBuffer buf = ByteBuffer.wrap(fromHost, 0, length);
		try {
			// A decoder reports malformed input rather than replacing it, and that report triggers
			// the GBK fallback.
			return Charset.forName("UTF-8").newDecoder().decode(buf).toString();
		} catch (CharacterCodingException e) {
			return new String(fromHost, 0, length, Charset.forName("GBK"));
		}
	}
}
