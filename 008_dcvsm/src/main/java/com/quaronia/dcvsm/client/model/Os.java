/*
 * Holds operating-system details in a fluent-accessor bean and copies them field by field from the
 * generated client model.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Os {
    private String family;

    private String name;

    private String version;

    private String kernelVersion;

    private String buildNumber;

    /**
     * Copies all five fields unchanged, so null values pass through; swaggerOs itself must not be
     * null because its getters are called directly.
     */
    public static Os from(final io.swagger.client.model.Os swaggerOs) {
        final Os localOs = new Os()
                .family(swaggerOs.getFamily())
                .name(swaggerOs.getName())
                .version(swaggerOs.getVersion())
                .kernelVersion(swaggerOs.getKernelVersion())
                .buildNumber(swaggerOs.getBuildNumber());

        return localOs;
    }
}
