/*
 * Holds one public int field, ScreenHeigh, and nothing else.
 */
package com.fentaro.familysafe;

public class PhoneFeature {
    public int ScreenHeigh;
}
