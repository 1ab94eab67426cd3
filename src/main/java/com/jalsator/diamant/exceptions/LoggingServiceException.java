package com.jalsator.diamant.exceptions;

import lombok.Getter;

/**
 * Thrown by the logging and profile service; carries the kind of failure.
 */
public class LoggingServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum LoggingServiceError {
		LOGGING_SERVICE_ERROR_RECOVERED,
		DATABASE_ERROR,
		SERIALIZTION_ERROR,
		SERIALIZTION_NO_DISK_ERROR,
		OTHER
	}

	@Getter
	private final LoggingServiceError error;

	public LoggingServiceException(LoggingServiceError error, String err) {
		super(err);
		this.error = error;
	}
}
