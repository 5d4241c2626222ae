package com.ef.grid.jobcache;

/**
 * Status of a spooler computed from the statuses of its jobs (metadata EF_SPOOLER_STATUS), with the names the HPC
 * plug-in's spooler status uses. Completed and Failed are final.
 */
public enum CompositeJobStatus {
	Waiting(false),
	Processing(false),
	Processing_with_failed(false),
	Completed(true),
	Failed(true),
	Unknown(false);

	private final boolean finalStatus;

	CompositeJobStatus(final boolean finalStatus) {
		this.finalStatus = finalStatus;
	}

	public boolean isFinalStatus() {
		return finalStatus;
	}

	/** true when the name is a final status; false for null or any other text. */
	public static boolean isFinalStatus(final String name) {
		for (final CompositeJobStatus status : values()) {
			if (status.name().equals(name)) {
				return status.finalStatus;
			}
		}
		return false;
	}
}
