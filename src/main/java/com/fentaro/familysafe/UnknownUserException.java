/*
 * Checked exception that Login throws when the server reply starts with UNKNOWN_USER.
 */
package com.fentaro.familysafe;

public class UnknownUserException extends Exception{

}
