/*
 * Holds the log tag, a mutable default that GlobalConfig.init replaces with the config's name.
 */
package com.rendalia.common;

final public class Constants {
    public static String APP_TAG = "AlnevexIM";
}
