/*
 * Joins a server's processor description and its three load averages into one fluent Lombok value.
 * from reads two generated-client models, so neither argument may be null.
 */
package com.quaronia.dcvsm.client.model;

import io.swagger.client.model.CpuInfo;
import io.swagger.client.model.CpuLoadAverage;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Cpu {
    private String vendor;

    private String modelName;

    private String architecture;

    private Integer numberOfCpus;

    private Integer physicalCoresPerCpu;

    private Float loadAverageOneMinute;

    private Float loadAverageFiveMinutes;

    private Float loadAverageFifteenMinutes;

    /**
     * The CPU description and its load averages, copied one to one.
     */
    public static Cpu from(final CpuInfo cpuInfo, final CpuLoadAverage cpuLoadAverage) {
        // The first five setters read cpuInfo and the last three read cpuLoadAverage. Fluent
        // accessors return this, so the whole value is built in one chained expression.
        return new Cpu()
                .vendor(cpuInfo.getVendor())
                .modelName(cpuInfo.getModelName())
                .architecture(cpuInfo.getArchitecture())
                .numberOfCpus(cpuInfo.getNumberOfCpus())
                .physicalCoresPerCpu(cpuInfo.getPhysicalCoresPerCpu())
                .loadAverageOneMinute(cpuLoadAverage.getOneMinute())
                .loadAverageFiveMinutes(cpuLoadAverage.getFiveMinutes())
                .loadAverageFifteenMinutes(cpuLoadAverage.getFifteenMinutes());
    }
}
