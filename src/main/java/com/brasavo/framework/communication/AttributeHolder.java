/*
 * Contract for objects storing named attribute values, set one by one or from a map, and read back
 * singly, as a map, or by name.
 */
package com.brasavo.framework.communication;

import java.util.Enumeration;
import java.util.Map;

public interface AttributeHolder {
	
	public Object removeAttribute(String key);
	
	public void setAttribute(String key, Object value);
	
	public void setAttributes(Map<String, Object> attributes);

	public Object getAttribute(String key);
	
	public Map<String, Object> getAttributes();
	
	public Enumeration<String> getAttributeNames();

}
