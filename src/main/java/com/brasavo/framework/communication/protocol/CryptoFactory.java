/*
 * Encrypts and decrypts payloads held in ByteBuffers; either direction may throw any checked
 * exception.
 */
package com.brasavo.framework.communication.protocol;

import java.nio.ByteBuffer;

 /**
  * 用于数据的加解密
  */
public interface CryptoFactory {
    
    ByteBuffer decrypt(ByteBuffer data) throws Exception;
    
    ByteBuffer encrypt(ByteBuffer data) throws Exception;
}
