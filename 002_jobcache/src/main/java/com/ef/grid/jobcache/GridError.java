package com.ef.grid.jobcache;

import com.ef.EFError;
import com.ef.EfUtils;

/**
 * The last error a grid back-end answered for a grid and cluster, as the job cache keeps it: valid until a later
 * successful call invalidates it. MyBatis reads and writes the fields.
 */
public class GridError {

	private final EFError efError;
	private final String grid;
	private final String cluster;
	private long timestamp = System.currentTimeMillis();
	private boolean valid = true;

	public GridError(final EFError efError, final String grid, final String cluster) {
		this.efError = efError;
		this.grid = grid;
		this.cluster = cluster;
	}

	public EFError getEfError() {
		return efError;
	}

	@Override
	public String toString() {
		return String.format("grid error ( grid(%s), cluster(%s), error(%s), timestamp(%s), valid(%s) )",
				grid, cluster, efError, EfUtils.formatAsISO8601(timestamp), valid);
	}
}
