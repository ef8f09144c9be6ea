/*
 * Registry that maps action names to ServiceAction handlers. A handler is registered either by
 * itself or under an explicit name, and is removed by name or by class.
 */
package com.brasavo.framework.communication.protocol;

import java.util.Enumeration;

public interface ServiceActionManager {
    
    void register(ServiceAction action);
    
    void unRegister(Class<?> actionClass);
    
    ServiceAction getAction(String actionName);
    
    void register(String actionName, ServiceAction action);
    
    void unRegister(String actionName);
    
    Enumeration<String> getActionNames();
}
