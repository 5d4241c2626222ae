package com.raldanor.common.license;

/**
 * RLM product names cannot hold spaces: "EF_Base" stands for the component "EF Base", "RaldaNor_ENT" for the product "RaldaNor ENT".
 */
public final class RlmProductMapper {

    private RlmProductMapper() {
    }

    public static String toEfComponent(String rlmProduct) {
        return rlmProduct.replace('_', ' ');
    }
}
