/*
 * Declares only a public, non-final TAG string set to the class's simple name.
 */
package com.privenex.hibernatos.utils;

public class NotifyUtil {
    public static String TAG = NotifyUtil.class.getSimpleName();

}
