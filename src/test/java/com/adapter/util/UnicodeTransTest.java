package com.adapter.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * chmodpassword waits for 新口令 or 密码, which a Chinese host sends in GBK or UTF-8.
 */
public class UnicodeTransTest {

	@Test
	public void decodesPromptInEitherCharset() throws Exception {
		String prompt = "新口令: ";
		byte[] gbk = prompt.getBytes("GBK");
		byte[] utf8 = prompt.getBytes("UTF-8");
		assertEquals(prompt, UnicodeTrans.getResultZhongwen(gbk, gbk.length));
		assertEquals(prompt, UnicodeTrans.getResultZhongwen(utf8, utf8.length));
	}
}
