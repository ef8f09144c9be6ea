package com.brasavo.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 加解密算法
 */
public interface Crypto {

	/**
	 * 加密算法
	 * @param data 待加密数据
	 * @return 加密后的数据
	 */
	byte[] encrypt(final byte[] data);

	/**
	 * 加密算法
	 * @param data 待加密数据
	 * @param length 数据长度
	 * @return 加密后的数据
	 */
	byte[] encrypt(final byte[] data, final int length);

	/**
	 * 加密算法
	 * @param data 待加密数据
	 * @param length 数据长度
	 * @param offset 数据偏移量
	 * @return 加密后的数据
	 */
	byte[] encrypt(final byte[] data, final int offset, final int length);

	/**
	 * 加密算法
	 * @param data 待加密数据
	 * @param output 输出
	 * @param offset 数据偏移量
	 */
	int encrypt(final byte[] data, final int offset, final int length, final byte[] output, final int outputOffset);

	/**
	 * 加密算法
	 * @param in 待加密数据
	 * @param out 输出
	 */
	void encrypt(final InputStream in, final OutputStream out) throws IOException;

	/**
	 * 解密算法
	 * @param data 待解密数据
	 * @return 解密后的数据
	 */
	byte[] decrypt(final byte[] data);

	/**
	 * 解密算法
	 * @param data 待解密数据
	 * @param length 数据长度
	 * @return 解密后的数据
	 */
	byte[] decrypt(final byte[] data, final int length);

	/**
	 * 解密算法
	 * @param data 待解密数据
	 * @param length 数据长度
	 * @param offset 数据偏移量
	 * @return 解密后的数据
	 */
	byte[] decrypt(final byte[] data, final int offset, final int length);

	/**
	 * 解密算法
	 * @param data 待解密数据
	 * @param output 输出
	 * @param offset 数据偏移量
	 */
	int decrypt(final byte[] data, final int offset, final int length, final byte[] output, final int outputOffset);

	/**
	 * 解密算法
	 * @param in 待解密数据
	 * @param out 输出
	 */
	void decrypt(final InputStream in, final OutputStream out) throws IOException;

	/**
	 * 加密算法
	 * @param data 待加密数据
	 * @return 加密后的数据
	 */
	String encrypt(String data, String encoding);

	/**
	 * 解密算法
	 * @param data 待解密数据
	 * @return 解密后的数据
	 */
	String decrypt(String data, String encoding);
}
