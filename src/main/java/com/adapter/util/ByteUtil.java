/*
 * Static helpers for shell output that is read in chunks: they join the chunks, decode a prefix as
 * UTF-8, and test for a substring.
 */
package com.adapter.util;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ByteUtil {

	/* 把分次读到的字节合成一个数组 */
	public static byte[] getBytesByListS(List<byte[]> bytesL) {
		// Works in two passes: chunks of 3 and 5 bytes give a length of 8, and their copies then
		// land at offsets 0 and 3.
		int length = 0;
		for (int i = 0; i < bytesL.size(); i++) {
			length += bytesL.get(i).length;
		}
		byte[] result = new byte[length];
		int pos = 0;
		for (int i = 0; i < bytesL.size(); i++) {
			byte[] temp = bytesL.get(i);
			System.arraycopy(temp, 0, result, pos, temp.length);
			pos += temp.length;
		}
		return result;
	}

	/* 把读到的字节转成日志文本 */
	public static String getFengzhuangStr(byte[] bytestr, int length)
			throws UnsupportedEncodingException {
		return new String(bytestr, 0, length, "UTF-8");
	}

	/* 已读到的文本中出现提示串(命令提示符或密码提示)时为 true */
	public static boolean vailed_ResultStr(String resultlog, String resutstr) {
		return resultlog.contains(resutstr);
	}
}
