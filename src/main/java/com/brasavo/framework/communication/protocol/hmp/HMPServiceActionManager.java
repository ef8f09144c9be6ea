/*
 * Keeps a concurrent map from action name to ServiceAction, filled either from a class's
 * ActionMapping annotation or by explicit name. Names are unique: registering a taken name throws
 * IllegalArgumentException, and lookups return the mapped action or null.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务action注册服务类<br>
 * 内部使用concurrentHashMap进行储存<br>
 */
public class HMPServiceActionManager implements ServiceActionManager{
	
	/**
	 * consurrentHashMap，注册Action名称与Service处理对象
	 */
	private ConcurrentHashMap<String, ServiceAction> actionMap = new ConcurrentHashMap<String, ServiceAction>();
	
	/**
	 * 注册Action处理类
	 * 使用此方法的前提是Action类声明了ActionMapping的
	 * @param action
	 */
	@Override
	public void register(ServiceAction action) {
		// Names come from value(), or from names() when value() is empty; at least one is
		// required.
		ActionMapping m = action.getClass().getAnnotation(ActionMapping.class);
		if(m == null){
			throw new IllegalArgumentException("Annotation ActionMapping not defined");
		}
		
		String[] vs = m.value();
		if(vs.length == 0){
			vs = m.names();
		}
		if(vs.length == 0){
			throw new IllegalArgumentException("Annotation ActionMapping's mapping names not defined");
		}
		
		int registered = 0;
		for(String v : vs){
			// putIfAbsent claims each name atomically. On a clash, names already added by this
			// call are removed, and remove(key, value) drops them only while they still map to
			// this action. Example: with names {"a","b"} and "b" taken, "a" is added, then
			// removed, then the exception is thrown. A name repeated in the annotation clashes
			// with itself the same way.
			ServiceAction sv = actionMap.putIfAbsent(v, action);
			if(sv != null){
				//撤销此前已注册的名称
				for(int i = 0; i < registered; i++){
					actionMap.remove(vs[i], action);
				}
				throw new IllegalArgumentException(new StringBuilder("the action mapping name: ").append(v).append(" already exists!").toString());
			}
			registered++;
		}
	}
	
	/**
	 * 取消注册Action类
	 * 前提是同样ActionMapping声明
	 * @param actionClass
	 */
	@Override
	public void unRegister(Class<?> actionClass) {
		ActionMapping m = actionClass.getAnnotation(ActionMapping.class);
		if(m == null){
			throw new IllegalArgumentException("Annotation ActionMapping not defined");
		}
		
		String[] vs = m.value();
		if(vs.length == 0){
			vs = m.names();
		}
		if(vs.length == 0){
			throw new IllegalArgumentException("Annotation ActionMapping's mapping names not defined");
		}
		
		for(String v : vs){
			// Removes the names whatever action they currently map to.
			actionMap.remove(v);
		}
	}
	
	/**
	 * 获得Action处理类
	 * @param actionName
	 */
	@Override
	public ServiceAction getAction(String actionName) {
		// The null guard is needed because ConcurrentHashMap.get throws on a null key.
		if(actionName != null){
			return actionMap.get(actionName);
		}
		return null;
	}
	
	/**
	 * 获得命名枚举器
	 * @return Enumeration<String>
	 */
	@Override
	public Enumeration<String> getActionNames() {
		// The ConcurrentHashMap key enumeration is weakly consistent and does not throw on
		// concurrent changes.
		return actionMap.keys();
	}
	
	public void clear(){
		actionMap.clear();
	}

	/**
	 * 注册Action处理类
	 * @param actionName
	 * @param action
	 */
	@Override
	public void register(String actionName, ServiceAction action) {
		// Same uniqueness rule as the annotation form; the existing mapping is left in place.
		ServiceAction sv = actionMap.putIfAbsent(actionName, action);
		if(sv != null){
			throw new IllegalArgumentException(new StringBuilder("the action mapping name: ").append(actionName).append(" already exists!").toString());
		}
	}

	/**
	 * 取消注册Action
	 * @param actionName
	 */
	@Override
	public void unRegister(String actionName) {
		actionMap.remove(actionName);
	}
}
