package com.brasavo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brasavo.framework.communication.SymmetricKeyGetter;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.impl.DefaultKeyManager;

import java.nio.ByteBuffer;
import java.security.Key;
import java.util.Collections;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void defaultKeysLoad() {
		DefaultKeyManager keys = new DefaultKeyManager();
		assertEquals(3, Collections.list(keys.keyNames()).size());
		for (String name : new String[] { KeyManager.KEY_NAME_COMMOM, KeyManager.KEY_NAME_DB, KeyManager.KEY_NAME_CONN }) {
			assertEquals("AES", keys.getKey(name).getAlgorithm());
			assertEquals(16, keys.getKey(name).getEncoded().length);
		}
	}

	@Test
	public void symmetricCryptoFactoryDecryptsWhatItEncrypts() throws Exception {
		final Key key = new DefaultKeyManager().getKey(KeyManager.KEY_NAME_COMMOM);
		SymmetricCryptoFactory crypto = new SymmetricCryptoFactory(new SymmetricKeyGetter() {
			@Override
			public Key getKey() {
				return key;
			}
		});
		ByteBuffer plain = ByteBuffer.wrap("xx车牌识别数据".getBytes("UTF-8"), 2, 12).slice();
		ByteBuffer encrypted = crypto.encrypt(plain);
		assertEquals(16, encrypted.remaining());
		assertFalse(encrypted.equals(plain));
		assertEquals(plain, crypto.decrypt(encrypted));
		assertEquals(0, plain.position());
	}
}
