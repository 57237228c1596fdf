/*
 * Width and height held in public int fields, both starting at zero.
 */
package com.privenex.taflib.types;

public class Size {
    public int width;
    public int height;
}
