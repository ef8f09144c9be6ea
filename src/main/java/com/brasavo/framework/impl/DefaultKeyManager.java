/*
 * Keeps named cryptographic keys in a concurrent map for lookup, addition and removal by name. The
 * constructor preloads three keys by deserializing embedded byte arrays through CryptoUtil. Any
 * failure there is rethrown unchecked, so construction fails instead of returning a manager that
 * lacks a default key. Null names and null keys become no-ops or misses rather than errors, which
 * matters because ConcurrentHashMap itself rejects nulls. Adding under an existing name replaces
 * the earlier key, preloaded ones included.
 */
package com.brasavo.framework.impl;

import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.KeyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultKeyManager implements KeyManager
{
	/**
	 * ConcurrentHashMap lets keys be read, added and removed from several threads without outside
	 * locking.
	 */
	private ConcurrentHashMap<String, Key> keyMap = new ConcurrentHashMap<String, Key>();

	/**
	 * Preloading finishes before any caller can use the instance, so getKey works for the three
	 * default names right after construction.
	 */
	public DefaultKeyManager()
	{
		loadDefault();
	}

	@Override
	public Key getKey(String keyName)
	{
		// A null name returns null instead of reaching ConcurrentHashMap.get, which would throw
		// NullPointerException; an unknown name also returns null.
		if (keyName == null)
			return null;
		return keyMap.get(keyName);
	}

	@Override
	public void addKey(String keyName, Key key)
	{
		// Either argument null makes this a silent no-op, so callers get no signal that nothing
		// was stored.
		if (keyName == null || key == null)
			return;
		keyMap.put(keyName, key);
	}

	@Override
	public Key removeKey(String keyName)
	{
		// Returns the removed key, or null for a null or unknown name.
		if (keyName != null)
			return keyMap.remove(keyName);
		return null;
	}

	@Override
	public Enumeration<String> keyNames()
	{
		// Wraps the map's live key-set view; the enumeration is weakly consistent, so names
		// changed during iteration may or may not appear, and it does not throw
		// ConcurrentModificationException.
		return Collections.enumeration(keyMap.keySet());
	}

	/**
	 * Each block deserializes one embedded array into a Key and stores it under a fixed name; the
	 * names differ, so no block overwrites another.
	 */
	private void loadDefault()
	{
		try
		{
			Key key = null;
			// Java-serialized AES SecretKeySpec objects; the last 16 bytes are the key material
            byte[] keyBytes = new byte[]{ (byte)-84, (byte)-19, (byte)0, (byte)5, (byte)115, (byte)114, (byte)0, (byte)31, (byte)106, (byte)97, (byte)118, (byte)97, (byte)120, (byte)46, (byte)99, (byte)114, (byte)121, (byte)112, (byte)116, (byte)111, (byte)46, (byte)115, (byte)112, (byte)101, (byte)99, (byte)46, (byte)83, (byte)101, (byte)99, (byte)114, (byte)101, (byte)116, (byte)75, (byte)101, (byte)121, (byte)83, (byte)112, (byte)101, (byte)99, (byte)91, (byte)71, (byte)11, (byte)102, (byte)-30, (byte)48, (byte)97, (byte)77, (byte)2, (byte)0, (byte)2, (byte)76, (byte)0, (byte)9, (byte)97, (byte)108, (byte)103, (byte)111, (byte)114, (byte)105, (byte)116, (byte)104, (byte)109, (byte)116, (byte)0, (byte)18, (byte)76, (byte)106, (byte)97, (byte)118, (byte)97, (byte)47, (byte)108, (byte)97, (byte)110, (byte)103, (byte)47, (byte)83, (byte)116, (byte)114, (byte)105, (byte)110, (byte)103, (byte)59, (byte)91, (byte)0, (byte)3, (byte)107, (byte)101, (byte)121, (byte)116, (byte)0, (byte)2, (byte)91, (byte)66, (byte)120, (byte)112, (byte)116, (byte)0, (byte)3, (byte)65, (byte)69, (byte)83, (byte)117, (byte)114, (byte)0, (byte)2, (byte)91, (byte)66, (byte)-84, (byte)-13, (byte)23, (byte)-8, (byte)6, (byte)8, (byte)84, (byte)-32, (byte)2, (byte)0, (byte)0, (byte)120, (byte)112, (byte)0, (byte)0, (byte)0, (byte)16, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };
        	key = createKey(keyBytes);
        	addKey("KEY_NAME_COMMOM",key);
        	keyBytes = new byte[]{ (byte)-84, (byte)-19, (byte)0, (byte)5, (byte)115, (byte)114, (byte)0, (byte)31, (byte)106, (byte)97, (byte)118, (byte)97, (byte)120, (byte)46, (byte)99, (byte)114, (byte)121, (byte)112, (byte)116, (byte)111, (byte)46, (byte)115, (byte)112, (byte)101, (byte)99, (byte)46, (byte)83, (byte)101, (byte)99, (byte)114, (byte)101, (byte)116, (byte)75, (byte)101, (byte)121, (byte)83, (byte)112, (byte)101, (byte)99, (byte)91, (byte)71, (byte)11, (byte)102, (byte)-30, (byte)48, (byte)97, (byte)77, (byte)2, (byte)0, (byte)2, (byte)76, (byte)0, (byte)9, (byte)97, (byte)108, (byte)103, (byte)111, (byte)114, (byte)105, (byte)116, (byte)104, (byte)109, (byte)116, (byte)0, (byte)18, (byte)76, (byte)106, (byte)97, (byte)118, (byte)97, (byte)47, (byte)108, (byte)97, (byte)110, (byte)103, (byte)47, (byte)83, (byte)116, (byte)114, (byte)105, (byte)110, (byte)103, (byte)59, (byte)91, (byte)0, (byte)3, (byte)107, (byte)101, (byte)121, (byte)116, (byte)0, (byte)2, (byte)91, (byte)66, (byte)120, (byte)112, (byte)116, (byte)0, (byte)3, (byte)65, (byte)69, (byte)83, (byte)117, (byte)114, (byte)0, (byte)2, (byte)91, (byte)66, (byte)-84, (byte)-13, (byte)23, (byte)-8, (byte)6, (byte)8, (byte)84, (byte)-32, (byte)2, (byte)0, (byte)0, (byte)120, (byte)112, (byte)0, (byte)0, (byte)0, (byte)16, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };
        	key = createKey(keyBytes);
        	addKey("KEY_NAME_DB",key);
        	keyBytes = new byte[]{ (byte)-84, (byte)-19, (byte)0, (byte)5, (byte)115, (byte)114, (byte)0, (byte)31, (byte)106, (byte)97, (byte)118, (byte)97, (byte)120, (byte)46, (byte)99, (byte)114, (byte)121, (byte)112, (byte)116, (byte)111, (byte)46, (byte)115, (byte)112, (byte)101, (byte)99, (byte)46, (byte)83, (byte)101, (byte)99, (byte)114, (byte)101, (byte)116, (byte)75, (byte)101, (byte)121, (byte)83, (byte)112, (byte)101, (byte)99, (byte)91, (byte)71, (byte)11, (byte)102, (byte)-30, (byte)48, (byte)97, (byte)77, (byte)2, (byte)0, (byte)2, (byte)76, (byte)0, (byte)9, (byte)97, (byte)108, (byte)103, (byte)111, (byte)114, (byte)105, (byte)116, (byte)104, (byte)109, (byte)116, (byte)0, (byte)18, (byte)76, (byte)106, (byte)97, (byte)118, (byte)97, (byte)47, (byte)108, (byte)97, (byte)110, (byte)103, (byte)47, (byte)83, (byte)116, (byte)114, (byte)105, (byte)110, (byte)103, (byte)59, (byte)91, (byte)0, (byte)3, (byte)107, (byte)101, (byte)121, (byte)116, (byte)0, (byte)2, (byte)91, (byte)66, (byte)120, (byte)112, (byte)116, (byte)0, (byte)3, (byte)65, (byte)69, (byte)83, (byte)117, (byte)114, (byte)0, (byte)2, (byte)91, (byte)66, (byte)-84, (byte)-13, (byte)23, (byte)-8, (byte)6, (byte)8, (byte)84, (byte)-32, (byte)2, (byte)0, (byte)0, (byte)120, (byte)112, (byte)0, (byte)0, (byte)0, (byte)16, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };
        	key = createKey(keyBytes);
        	addKey("KEY_NAME_CONN",key);
		}
		catch(Exception ex)
		{
			// Checked failures from deserialization, such as ClassNotFoundException or
			// IOException, become unchecked so the constructor can pass them on without declaring
			// them.
			throw new RuntimeException(ex.getMessage(),ex);
		}
	}

	/**
	 * Reads one key object from an in-memory stream over the given bytes; the stream needs no
	 * closing since ByteArrayInputStream holds no system resource.
	 */
	private static Key createKey(byte[] keyBytes) throws ClassNotFoundException, IOException
	{
		ByteArrayInputStream keyInput = new ByteArrayInputStream(keyBytes);
		return CryptoUtil.readKeyFromInputStream(keyInput);
	}
}
