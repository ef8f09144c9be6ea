/*
 * Contract for application packets as holders of named attribute values that can be set, read,
 * removed and listed by name.
 */
package com.brasavo.framework.communication;

import java.util.Enumeration;

public interface AppProtocolPacket {

	public abstract Object removeAttribute(String name);

	public abstract void setAttribute(String name, Object value);

	public abstract Object getAttribute(String name);

	public abstract Enumeration<String> getAttributeNames();

}
