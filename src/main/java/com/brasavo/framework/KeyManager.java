package com.brasavo.framework;

import java.security.Key;
import java.util.Enumeration;

/**
 * 密钥管理提供
 */
public interface KeyManager {

	/** 通用密钥名 */
	String KEY_NAME_COMMOM = "KEY_NAME_COMMOM";

	/** 数据库密钥名 */
	String KEY_NAME_DB = "KEY_NAME_DB";

	/** 连接密钥名  */
	String KEY_NAME_CONN = "KEY_NAME_CONN";

	/**
	 * 根据密钥名获取密钥
	 * @param name 密钥名
	 * @return 密钥
	 */
	Key getKey(final String name);

	/**
	 * 添加密钥
	 * @param name 密钥名
	 * @param key 密钥
	 */
	void addKey(final String name, final Key key);

	/**
	 * 移除密钥
	 * @param name 密钥名
	 * @return 返回原密钥
	 */
	Key removeKey(final String name);

	/**
	 * 返回密钥枚举数
	 * @return 密钥枚举数
	 */
	Enumeration<String> keyNames();

}
