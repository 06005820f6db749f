/*
 * Pairs a severity code with a message; the static factories build each kind.
 */
package com.quadenex.prodige.majauto.model;

public class Status {

	public static final int	STATUS_OK		= 1;
	public static final int	STATUS_INFO		= 2;
	public static final int	STATUS_WARNING	= 3;
	public static final int	STATUS_ERROR	= 4;

	private int				code;
	private String			message;

	public Status() {
		this.code = STATUS_OK;
		this.message = "";
	}

	/**
	 * Protected, so callers outside the package and subclasses go through the factories or the
	 * default constructor.
	 */
	protected Status(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
	
	public String getCodeAsString() {
		switch (code) {
			case STATUS_INFO:
				return "INFO";
			case STATUS_WARNING:
				return "WARNING";
			case STATUS_ERROR:
				return "ERROR";
		}
		// Any code outside the three listed cases, including STATUS_OK, is reported as "OK".
		return "OK";
	}

	/**
	 * Only STATUS_OK passes, so an INFO status also counts as not ok.
	 */
	public boolean isOk() {
		if (getCode() == STATUS_OK) {
			return true;
		}
		return false;
	}

	public static Status OK() {
		return new Status(STATUS_OK, "");
	}

	public static Status ERROR(String message) {
		return new Status(STATUS_ERROR, message);
	}

	public static Status WARNING(String message) {
		return new Status(STATUS_WARNING, message);
	}

	public static Status INFO(String message) {
		return new Status(STATUS_INFO, message);
	}
	
	@Override
	public String toString() {
		// Yields for example "[WARNING] message text".
		return "[" + getCodeAsString() + "] " + getMessage();
	}
}
