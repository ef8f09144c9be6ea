/*
 * Supplies a symmetric key through a single getter that takes no arguments.
 */
package com.brasavo.framework.communication;

import java.security.Key;

/**
 * 对称秘钥获取器
 */
public interface SymmetricKeyGetter {
	Key getKey();
}
