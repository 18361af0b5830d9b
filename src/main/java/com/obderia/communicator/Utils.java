/*
 * Declares a public class that has no fields or methods.
 */
package com.obderia.communicator;

public class Utils {

}
