/*
 * Fixed int codes for the adapter classes.
 */
package com.garrevan.garrevan.adapter;

public class AdapterConstants {
    /** The product catalog is missing on disk. */
    public static final int MISSING_CATALOG = 1;
}
