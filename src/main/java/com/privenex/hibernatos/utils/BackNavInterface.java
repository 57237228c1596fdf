/*
 * Declares one boolean query, allowBackPress, for implementing classes to answer.
 */
package com.privenex.hibernatos.utils;

public interface BackNavInterface {
    public boolean allowBackPress();

}
