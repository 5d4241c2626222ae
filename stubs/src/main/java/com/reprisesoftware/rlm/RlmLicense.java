/*
 * Stand-in for the RLM licence server's client (com.reprisesoftware.rlm), which is not to be had.
 * There is no licence server behind it: no product is ever available and every checkout is refused.
 */
package com.reprisesoftware.rlm;

/** A checked-out licence; never handed out here. */
public interface RlmLicense {

    void checkin();
}
