/*
 * IllegalArgumentException whose message is the given name followed by " can not be null !".
 */
package com.ixrerix.dvblive.base.net;

public class IllegalArgumentEmptyException extends IllegalArgumentException {
	public IllegalArgumentEmptyException(String message) {
		super(message + " can not be null !");
	}
}
