/*
 * Builds strings of a requested length from 62 digits and letters picked with SecureRandom, either
 * through the shared default instance or through new instances.
 */
package com.brasavo.framework;

import java.security.SecureRandom;

/**
 * 随机字符串生成器,线程安全
 */
public class RandomStringGenerator {

	private static final char[] CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final RandomStringGenerator DEFAULT_INSTANCE = new RandomStringGenerator();

	private SecureRandom random = new SecureRandom();

	public static RandomStringGenerator getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public String getNewString(int length) {
		char[] s = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(62) returns 0..61, so every character is equally likely; a length of 0 gives
			// an empty string, and a negative length throws.
			s[i] = CHARS[random.nextInt(CHARS.length)];
		}
		return new String(s);
	}
}
