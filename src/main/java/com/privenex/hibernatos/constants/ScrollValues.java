/*
 * String identifiers for the four scroll modes.
 */
package com.privenex.hibernatos.constants;

public interface ScrollValues {
    public static final String SMOOTH = "smooth";
    public static final String SPEED_CONSTANT = "speedConstant";
    public static final String SPEED_VARIABLE = "speedVariable";
    public static final String RECYCLING = "recycling";
}
