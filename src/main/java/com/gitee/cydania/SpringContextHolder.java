/*
 * Keeps the Spring application context in a static field, set when Spring calls
 * setApplicationContext on this component, so that code outside the container can fetch beans by
 * name or by type through static calls.
 */
package com.gitee.cydania;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the application context so that the plugin and the listener can look up beans.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext = applicationContext;
    }

    /**
     * Returns null until Spring has set the context.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Called before the context is set, the lookup throws a NullPointerException on the empty
     * field.
     */
    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> requiredType) {
        return applicationContext.getBean(requiredType);
    }
}
