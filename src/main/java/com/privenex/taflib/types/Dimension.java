/*
 * Mutable width and height pair, public fields, both zero by default.
 */
package com.privenex.taflib.types;

public class Dimension {
    public int width;
    public int height;
}
