/*
 * Converts the generated client's server record into a local bean, flattening the optional host
 * section into memory, swap, OS, AWS, CPU, GPU and logged-in-user fields. Nested structures are
 * converted by the from factories of the local model types, and a missing part leaves the matching
 * field null instead of failing. Availability and unavailability reason are merged into one local
 * state, and the tag list becomes a map.
 */
package com.quaronia.dcvsm.client.model;

import io.swagger.client.model.CpuInfo;
import io.swagger.client.model.CpuLoadAverage;
import io.swagger.client.model.Host;
import io.swagger.client.model.KeyValuePair;
import io.swagger.client.model.LoggedInUser;
import io.swagger.client.model.Memory;
import io.swagger.client.model.Swap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Server {
    /**
     * Remote values are resolved to these constants by exact name via valueOf, so a constant's
     * name must match the remote enum text.
     */
    public enum ServerStateEnum {
        AVAILABLE,
        SERVER_FULL,
        SERVER_CLOSED,
        UNREACHABLE_AGENT,
        UNHEALTHY_DCV_SERVER,
        EXISTING_LOGGED_IN_USER,
        UNKNOWN
    }

    private String id;

    private String ip;

    private String hostname;

    private String port;

    private String webUrlPath;

    private ServerStateEnum state;

    private Map<String, String> tags;

    private Long memoryTotalBytes;

    private Long memoryUsedBytes;

    private Long swapTotalBytes;

    private Long swapUsedBytes;

    private Os os;

    private Cpu cpu;

    private List<Gpu> gpus;

    private Aws aws;

    private List<String> loggedInUsers;

    private Integer consoleSessionCount;

    private Integer virtualSessionCount;



    /**
     * Scalar fields are copied directly, so swaggerServer must not be null; host-derived fields
     * are set only when a host is present.
     */
    public static Server from(final io.swagger.client.model.Server swaggerServer) {
      final Server localServer = new Server()
              .id(swaggerServer.getId())
              .ip(swaggerServer.getIp())
              .hostname(swaggerServer.getHostname())
              .port(swaggerServer.getPort())
              .webUrlPath(swaggerServer.getWebUrlPath())
              .consoleSessionCount(swaggerServer.getConsoleSessionCount())
              .virtualSessionCount(swaggerServer.getVirtualSessionCount());

      Optional<Host> swaggerHostOpt = Optional.ofNullable(swaggerServer.getHost());
      swaggerHostOpt.ifPresent(swaggerHost -> {
        localServer.memoryTotalBytes(Optional.ofNullable(swaggerHost.getMemory()).map(Memory::getTotalBytes).orElse(null));
        localServer.memoryUsedBytes(Optional.ofNullable(swaggerHost.getMemory()).map(Memory::getUsedBytes).orElse(null));
        localServer.swapTotalBytes(Optional.ofNullable(swaggerHost.getSwap()).map(Swap::getTotalBytes).orElse(null));
        localServer.swapUsedBytes(Optional.ofNullable(swaggerHost.getSwap()).map(Swap::getUsedBytes).orElse(null));
        localServer.os(Optional.ofNullable(swaggerHost.getOs()).map(Os::from).orElse(null));
        localServer.aws(Optional.ofNullable(swaggerHost.getAws()).map(Aws::from)
                .orElse(null));

        final Optional<CpuInfo> cpuInfoOpt = Optional.ofNullable(swaggerHost.getCpuInfo());
        final Optional<CpuLoadAverage> cpuLoadOpt = Optional.ofNullable(swaggerHost.getCpuLoadAverage());
        // Cpu is built only when both CPU info and load average are present; with either one
        // missing the cpu field stays null.
        if (cpuInfoOpt.isPresent() && cpuLoadOpt.isPresent()) {
          localServer.cpu(Cpu.from(cpuInfoOpt.get(), cpuLoadOpt.get()));
        }

        localServer.gpus(Optional.ofNullable(swaggerHost.getGpus())
                .map(gpus -> gpus.stream().map(Gpu::from)
                        .collect(Collectors.toList()))
                .orElse(null));

        // Only usernames are kept, in the order the remote list gives them.
        localServer.loggedInUsers(Optional.ofNullable(swaggerHost.getLoggedInUsers())
                .map(users -> users.stream().map(LoggedInUser::getUsername).collect(Collectors.toList()))
                .orElse(null));
      });
      // State and tags are set outside the host block, so they are filled even when the host is
      // absent.
      localServer.state(mapRemoteToLocalState(swaggerServer.getAvailability(), swaggerServer.getUnavailabilityReason()));
      localServer.tags(mapRemoteToLocalTags(swaggerServer.getTags()));

      return localServer;
    }

    private static ServerStateEnum mapRemoteToLocalState(final io.swagger.client.model.Server.AvailabilityEnum availability, final io.swagger.client.model.Server.UnavailabilityReasonEnum unavailabilityReason) {
      final Optional<io.swagger.client.model.Server.AvailabilityEnum> availabilityOpt = Optional.ofNullable(availability);
      final Optional<io.swagger.client.model.Server.UnavailabilityReasonEnum> unavailabilityReasonOpt = Optional.ofNullable(unavailabilityReason);

      // Availability AVAILABLE gives AVAILABLE regardless of reason. Any other availability with a
      // reason whose text is SERVER_FULL gives SERVER_FULL. A missing availability, or a
      // non-available one with no reason, gives null. valueOf throws IllegalArgumentException if a
      // reason's text has no matching constant.
      return availabilityOpt.map(ar -> {
        if (ar == io.swagger.client.model.Server.AvailabilityEnum.AVAILABLE) {
          return ServerStateEnum.valueOf(ar.toString());
        } else {
          return unavailabilityReasonOpt
                  .map(ur -> ServerStateEnum.valueOf(ur.toString()))
                  .orElse(null);
        }
      }).orElse(null);
    }

    /**
     * A null list gives a null map, not an empty one; Collectors.toMap throws
     * IllegalStateException on duplicate keys and NullPointerException on a null value.
     */
    private static Map<String, String> mapRemoteToLocalTags(final List<KeyValuePair> remoteTags) {
      return Optional.ofNullable(remoteTags)
              .map(rt -> rt.stream().collect(Collectors.toMap(remoteTag -> remoteTag.getKey(), remoteTag -> remoteTag.getValue())))
              .orElse(null);
    }
  }
