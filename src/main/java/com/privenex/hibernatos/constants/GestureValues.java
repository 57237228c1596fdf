/*
 * String identifiers for the automatic and manual gesture modes.
 */
package com.privenex.hibernatos.constants;

public interface GestureValues {
    String AUTOMATIC_MODE = "automaticMode";
    String MANUAL_MODE = "manualMode";
}
