/*
 * Stand-in for the RLM licence server's client (com.reprisesoftware.rlm), which is not to be had.
 * There is no licence server behind it: no product is ever available and every checkout is refused.
 */
package com.reprisesoftware.rlm;

public interface RlmAvailableProduct {

    String getName();

    String getExpiration();

    String getCustomer();

    int getCount();

    String getVersion();

    String getServer();
}
