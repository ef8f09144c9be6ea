/*
 * Runtime-retained type annotation that lists the action names or aliases a service class is known
 * by; both value and names default to empty arrays, so either can carry the names.
 */
package com.brasavo.framework.communication.protocol;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务类名或别名定义，如果是内部类，则类名为类名称空字符串加上内部类名
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActionMapping {

    public String[] value() default {};
    
    public String[] names() default {};
}
