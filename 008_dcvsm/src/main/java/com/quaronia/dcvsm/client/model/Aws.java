/*
 * Holds where a server runs in the cloud (region, instance type, instance id and image id) as a
 * fluent Lombok value that from fills from the generated client's Aws model.
 */
package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Aws {
    private String region;

    private String ec2InstanceType;

    private String ec2InstanceId;

    private String ec2ImageId;

    /**
     * Each of the four getters feeds the matching fluent setter. A null swaggerAws throws
     * NullPointerException at the first getter.
     */
    public static Aws from(final io.swagger.client.model.Aws swaggerAws) {
        return new Aws()
                .region(swaggerAws.getRegion())
                .ec2InstanceType(swaggerAws.getEc2InstanceType())
                .ec2InstanceId(swaggerAws.getEc2InstanceId())
                .ec2ImageId(swaggerAws.getEc2ImageId());
    }
}
