package com.raldanor.plugin.hpc.common.model

import org.apache.avalon.framework.logger.Logger

enum class SpoolerStatus {
    Waiting,
    Processing,
    Processing_with_failed,
    Completed,
    Failed,
    Unknown;

    companion object {
        /**
         * Folds job statuses in list order, starting from Unknown. The result never goes back to
         * Unknown or Waiting, and Processing_with_failed is never left once reached. Example:
         * [Done, Exit, Pending] gives Completed, then Failed, then Processing_with_failed. An
         * empty list returns Unknown.
         */
        private fun evaluateJobs(log: Logger, jobStatuses: List<EfJobStatus>): SpoolerStatus {
            var compositeStatus = Unknown

            // TODO This could be (should be?) improved but we're still missing a clear definition of what a spooler job status is (at the moment)
            for (jobStatus in jobStatuses) {
                when(jobStatus) {
                    // Done on top of Failed leaves Failed, so [Exit, Done] ends as Failed, the
                    // same as [Done, Exit].
                    EfJobStatus.Done -> {
                        when(compositeStatus) {
                            Unknown -> compositeStatus = Completed
                            Waiting -> compositeStatus = Processing
                            else -> {
                                // Do nothing, one of the following cases is true:
                                // - current status is equal to or more advanced than Done
                            }
                        }
                    }
                    EfJobStatus.Exit -> {
                        when(compositeStatus) {
                            // A failed job after only finished ones is Failed; after pending or
                            // active ones it is Processing_with_failed.
                            Unknown, Completed -> compositeStatus = Failed
                            Waiting, Processing -> compositeStatus = Processing_with_failed
                            else -> {
                                // Do nothing, one of the following cases is true:
                                // - current status is equal to or more advanced than Exit
                            }
                        }
                    }
                    EfJobStatus.Pending -> {
                        when(compositeStatus) {
                            Unknown -> compositeStatus = Waiting
                            Completed -> compositeStatus = Processing
                            Failed -> compositeStatus = Processing_with_failed
                            else -> {
                                // Do nothing, one of the following cases is true:
                                // - current status is equal to or more advanced than Pending
                            }
                        }
                    }
                    // EfJobStatus.Unknown counts as active work here and never yields
                    // SpoolerStatus.Unknown.
                    EfJobStatus.Interrupted,
                    EfJobStatus.Suspended,
                    EfJobStatus.Running,
                    EfJobStatus.Unknown -> {
                        // Interrupted | Suspended | Running are flagged as Processing
                        when(compositeStatus) {
                            Unknown, Completed, Waiting -> compositeStatus = Processing
                            Failed -> compositeStatus = Processing_with_failed
                            else -> {
                                // Do nothing, one of the following cases is true:
                                // - current status is equivalent or more advanced than Processing
                            }
                        }
                    }
                    EfJobStatus.Zombie -> {
                        // TODO can we make some assumptions on ZOMBIE? We do not even know if it is a job that requires to be killed
                        when(compositeStatus) {
                            // Zombie always ends at Processing_with_failed, whatever came before.
                            Unknown, Completed, Failed, Waiting, Processing -> compositeStatus = Processing_with_failed
                            else -> {
                                // Do nothing, one of the following cases is true:
                                // - current status is equal to or more advanced than Processing_with_failed
                            }
                        }
                    }
                    EfJobStatus.Expired -> {
                        when(compositeStatus) {
                            Unknown, Completed -> compositeStatus = Failed
                            Waiting, Processing -> compositeStatus = Processing_with_failed
                            else -> {
                                // Do nothing, one of the following cases is true:
                                // - current status is equal to or more advanced than Failed
                            }
                        }

                    }
                    else -> {}
                }
            }

            return compositeStatus
        }
        
        /**
         * Any ERROR application outranks the job statuses. jobStatuses are only read when no
         * application errored and at least one is SUBMITTED or COMPLETED. An empty
         * applicationStates list gives Waiting.
         */
        fun from(log: Logger, applicationStates: List<ApplicationState>, jobStatuses: List<EfJobStatus>? = null): SpoolerStatus =

            if (applicationStates.any { applicationState -> applicationState == ApplicationState.ERROR }) {
                // Processing with failed applications
                if (applicationStates.all { applicationState -> listOf(ApplicationState.ERROR, ApplicationState.COMPLETED).contains(applicationState) }) {
                    // All failed (or eventually complete when multiple applications are submitted)
                    Failed
                } else {
                    Processing_with_failed
                }
            } else if (applicationStates.any { applicationState -> listOf(ApplicationState.SUBMITTED, ApplicationState.COMPLETED).contains(applicationState) }) {

                // evaluateJobs is only reached with at least one job status.
                if (jobStatuses.isNullOrEmpty()) {
                    // No job to check: If there is at least a SUBMITTED application we know that
                    // this is the last status which is available (here you get Processing)
                    // Otherwise we know that this is a multiple application submission
                    // and one has COMPLETED whereas none of them is in error or submitted state
                    // implicitly this means that all the applications have COMPLETED
                    Processing
                } else {
                    // check each job status
                    SpoolerStatus.evaluateJobs(log, jobStatuses)
                }

            } else {
                // Failing the check of all the previous if statements, here you get Waiting
                Waiting
            }
    }
}
