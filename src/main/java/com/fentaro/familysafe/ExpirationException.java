/*
 * Checked exception type with no members beyond those inherited from Exception.
 */
package com.fentaro.familysafe;

public class ExpirationException extends Exception {

}
