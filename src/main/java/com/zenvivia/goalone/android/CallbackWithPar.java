package com.zenvivia.goalone.android;

/**
 * A callback that carries an error description and code, set by the caller before run().
 */
public abstract class CallbackWithPar implements Runnable {
	public String err = null;
	public String code = null;
}
