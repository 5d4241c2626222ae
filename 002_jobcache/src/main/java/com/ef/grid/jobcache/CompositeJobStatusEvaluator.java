package com.ef.grid.jobcache;

import com.ef.EfUtils;

import java.util.List;

import static com.ef.grid.jobcache.CompositeJobStatus.*;

/**
 * Folds the job statuses, in list order, into one composite status starting from Unknown: finished jobs give
 * Completed (or Failed once one ended in Exit or Expired), pending ones Waiting, active ones Processing, and failed
 * jobs beside unfinished ones Processing_with_failed, which is never left. An empty list gives Unknown.
 */
public final class CompositeJobStatusEvaluator {

	private CompositeJobStatusEvaluator() {
	}

	public static CompositeJobStatus getCompositeStatus(final List<Job> jobs) {
		CompositeJobStatus composite = Unknown;
		for (final Job job : jobs) {
			composite = next(composite, EfUtils.JobStatus.forName(job.getStatus()));
		}
		return composite;
	}

	private static CompositeJobStatus next(final CompositeJobStatus composite, final EfUtils.JobStatus status) {
		switch (status) {
			case Done:
				return composite == Unknown ? Completed : composite == Waiting ? Processing : composite;
			case Exit:
			case Expired:
				return composite == Unknown || composite == Completed ? Failed
						: composite == Waiting || composite == Processing ? Processing_with_failed : composite;
			case Pending:
				return composite == Unknown ? Waiting : composite == Completed ? Processing
						: composite == Failed ? Processing_with_failed : composite;
			case Zombie:
				return Processing_with_failed;
			default: // Running, Suspended, Interrupted, Unknown: active
				return composite == Failed ? Processing_with_failed
						: composite == Processing_with_failed ? composite : Processing;
		}
	}
}
