/*
 * Stand-in for React Native's ReactContext (host program: its bridge needs native libraries built only for Android): a context that
 * gives the JavaScript modules its host sets.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> jsModules;

    public ReactContext(Context base) {
        super(base);
        this.jsModules = new HashMap<>();
    }

    protected ReactContext(Context base, ReactContext modulesOf) {
        super(base);
        this.jsModules = modulesOf.jsModules;
    }

    public <T extends JavaScriptModule> void setJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsModules.get(moduleInterface));
    }
}
