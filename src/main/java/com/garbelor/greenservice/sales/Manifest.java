/*
 * Holds the fully qualified name of the app's custom push-message permission.
 */
package com.garbelor.greenservice.sales;

public final class Manifest { 
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.garbelor.greenservice.sales.permission.JPUSH_MESSAGE";
    } 
}
