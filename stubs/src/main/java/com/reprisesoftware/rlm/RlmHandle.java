/*
 * Stand-in for the RLM licence server's client (com.reprisesoftware.rlm), which is not to be had.
 * There is no licence server behind it: no product is ever available and every checkout is refused.
 */
package com.reprisesoftware.rlm;

import java.util.ArrayList;
import java.util.List;

public class RlmHandle {

    public RlmHandle() throws RlmException {
    }

    /** The products the licence server offers: none. */
    public List<RlmAvailableProduct> getAvailableProducts() {
        return new ArrayList<>();
    }

    /** Always refused: there is no licence server. */
    public RlmLicense checkout(String product, String version, int count) throws RlmException {
        throw new RlmException("No RLM licence server: checkout of " + count + " " + product + " " + version + " refused");
    }
}
