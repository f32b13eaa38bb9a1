package com.welbera;

/**
 * Stand-in for the HSM maker's client library, which no registry serves: the error of an HSM call.
 * A negative code is a failure of the connection, a positive one a fault that the HSM reports.
 */
public class SydApiException extends RuntimeException {
	private final int retCode;

	public SydApiException(int retCode) {
		this("HSM error " + retCode, retCode);
	}

	public SydApiException(String message, int retCode) {
		super(message);
		this.retCode = retCode;
	}

	public SydApiException(String message, int retCode, Throwable cause) {
		super(message, cause);
		this.retCode = retCode;
	}

	public int getRetCode() {
		return retCode;
	}
}
