/*
 * Stores named attributes in a map created lazily on the first setAttribute call. Get, remove and
 * name listing treat a missing map as empty, and setAttributes swaps in the caller's map as it is.
 */
package com.brasavo.framework.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link AttributeHolder}的简单实现,属性值允许为null
 */
public class SimpleAttributeHolder implements AttributeHolder {

	protected Map<String, Object> attributes;

	@Override
	public Object getAttribute(String key) {
		// Before any set, get returns null, which looks the same as a key stored with a null
		// value.
		if (attributes == null) {
			return null;
		}
		return attributes.get(key);
	}

	@Override
	public Object removeAttribute(String key) {
		if (attributes == null) {
			return null;
		}
		return attributes.remove(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(key, value);
	}

	@Override
	public void setAttributes(Map<String, Object> attributes) {
		// The given map is kept by reference, so later changes made by either side are shared;
		// passing null returns the holder to its empty state.
		this.attributes = attributes;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		if (attributes == null) {
			return Collections.enumeration(new ArrayList<String>(0));
		}
		// The enumeration is backed by the live key set.
		return Collections.enumeration(attributes.keySet());
	}
}
