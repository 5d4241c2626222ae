/*
 * Holds a GPU's vendor and model name as a fluent Lombok value. from fills it from the generated
 * Gpu model, which it names fully qualified because both classes are called Gpu.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Gpu {
    private String vendor;

    private String modelName;

    public static Gpu from(final io.swagger.client.model.Gpu swaggerGpu) {
        return new Gpu()
                .vendor(swaggerGpu.getVendor())
                .modelName(swaggerGpu.getModelName());
    }
}
