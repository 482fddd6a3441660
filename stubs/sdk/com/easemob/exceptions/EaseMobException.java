/*
 * Stand-in for the Easemob IM SDK's exception (the IM service can't be had here).
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	public EaseMobException(String message) {
		super(message);
	}
}
