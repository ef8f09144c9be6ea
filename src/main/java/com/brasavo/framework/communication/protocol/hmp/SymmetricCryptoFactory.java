/*
 * Encrypts or decrypts the remaining bytes of a buffer with a symmetric key fetched from the key
 * getter on every call, using the cipher named by the key's own algorithm and returning whatever
 * CryptoUtil.crypt produces.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.communication.SymmetricKeyGetter;
import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.nio.ByteBuffer;
import java.security.Key;

public class SymmetricCryptoFactory implements CryptoFactory {

	private SymmetricKeyGetter keyGetter ;

	public SymmetricCryptoFactory(SymmetricKeyGetter keyGetter){
		this.keyGetter = keyGetter;
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer)throws Exception{
		Key key = keyGetter.getKey();
		int pos = encryptBuffer.position();
		int len = encryptBuffer.remaining();
		byte[] msgEncryptBuf;
		int offset;
		// A backing array is used directly, offset by arrayOffset plus position; otherwise the
		// remaining bytes are copied and the position restored, so either way the caller's
		// position is unchanged.
		if(encryptBuffer.hasArray()){
			msgEncryptBuf = encryptBuffer.array();
			offset = pos + encryptBuffer.arrayOffset();
		}else{
			msgEncryptBuf = new byte[len];
			encryptBuffer.get(msgEncryptBuf);
			offset = 0;
			encryptBuffer.position(pos);
		}
		return CryptoUtil.crypt(msgEncryptBuf, offset, len, CryptoUtil.getDecryptCipher(key, key.getAlgorithm()));
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception{
		Key key = keyGetter.getKey();
		int pos = dataBuf.position();
		int len = dataBuf.remaining();
		byte[] msgBuf ;
		int offset;
		// Uses the same array-or-copy rule as decrypt.
		if(dataBuf.hasArray()){
			msgBuf = dataBuf.array();
			offset = pos + dataBuf.arrayOffset();
		}else{
			msgBuf = new byte[len];
			dataBuf.get(msgBuf);
			offset = 0;
			dataBuf.position(pos);
		}
		return CryptoUtil.crypt(msgBuf, offset, len, CryptoUtil.getEncryptCipher(key, key.getAlgorithm()));
	}
}
