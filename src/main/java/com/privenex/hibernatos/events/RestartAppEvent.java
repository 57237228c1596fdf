/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.privenex.hibernatos.events;

public class RestartAppEvent {
}
