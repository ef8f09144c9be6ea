/*
 * Reads a serialized Key from a stream, builds an initialized Cipher for encryption or decryption,
 * and runs one-shot doFinal calls whose output is wrapped in a ByteBuffer.
 */
package com.brasavo.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * 加解密工具
 */
public class CryptoUtil {

	/**
	 * 从输入流读取一个序列化的密钥
	 */
	public static Key readKeyFromInputStream(InputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream oin = new ObjectInputStream(in);
		// The cast throws ClassCastException if the object in the stream is not a Key.
		return (Key) oin.readObject();
	}

	public static Cipher getEncryptCipher(Key key, String algorithm) throws GeneralSecurityException {
		return getCipher(Cipher.ENCRYPT_MODE, key, algorithm);
	}

	public static Cipher getDecryptCipher(Key key, String algorithm) throws GeneralSecurityException {
		return getCipher(Cipher.DECRYPT_MODE, key, algorithm);
	}

	private static Cipher getCipher(int mode, Key key, String algorithm) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(algorithm);
		// Each call creates and initializes a fresh Cipher, so callers never share an instance
		// through these methods.
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * 一次性加密或解密
	 * @return position为0的结果缓冲区
	 */
	public static ByteBuffer crypt(byte[] in, int offset, int length, Cipher cipher) throws GeneralSecurityException {
		// Wrapping the doFinal output gives a buffer with position 0 and limit equal to the output
		// length.
		return ByteBuffer.wrap(cipher.doFinal(in, offset, length));
	}
}
