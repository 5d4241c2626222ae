package com.ef.grid.jobcache;

import com.ef.EFError;

/**
 * A grid back-end answered an ef:error instead of GridML; the error travels with the exception.
 */
@SuppressWarnings("serial")
public class GridParseErrorException extends Exception {

	private final EFError efError;

	public GridParseErrorException(final EFError efError) {
		super(String.valueOf(efError));
		this.efError = efError;
	}

	public EFError getEFError() {
		return efError;
	}
}
