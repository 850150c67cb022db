/*
 * Stand-in for React Native's ReactProp (host program: its bridge needs native libraries built only for Android): marks a view manager's
 * setter of the prop it names.
 */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();
}
