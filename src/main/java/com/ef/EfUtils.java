package com.ef;

import java.time.Instant;

/**
 * Helpers and status names shared by the scriptlets.
 */
public final class EfUtils {

	private EfUtils() {
	}

	/** true for null, empty or blank text. */
	public static boolean isVoid(final String value) {
		return value == null || value.trim().isEmpty();
	}

	/** The time in milliseconds since the epoch as ISO 8601 UTC, e.g. 2024-05-01T10:00:00Z. */
	public static String formatAsISO8601(final long millis) {
		return Instant.ofEpochMilli(millis).toString();
	}

	/** Status of an interactive session spooler; a missing or unknown name reads as Error. */
	public enum SessionStatus {
		Pending, Starting, Running, Closing, Closed, Failed, Error;

		public static SessionStatus forName(final String name) {
			for (final SessionStatus s : values()) {
				if (s.name().equalsIgnoreCase(name)) {
					return s;
				}
			}
			return Error;
		}
	}

	/** Status of a session as its delegate (remote session manager) reports it. */
	public enum DelegateSessionStatus {
		Starting, Running, Closed, Unknown
	}

	/** Status of a job. A missing or unknown name reads as Unknown. */
	public enum JobStatus {
		Pending, Running, Interrupted, Suspended, Unknown, Zombie, Done, Exit, Expired;

		public static JobStatus forName(final String name) {
			for (final JobStatus s : values()) {
				if (s.name().equalsIgnoreCase(name)) {
					return s;
				}
			}
			return Unknown;
		}
	}
}
