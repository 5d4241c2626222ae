/*
 * Exposes the grid services over REST: each endpoint passes its query and path values to a static
 * body, which builds the service parameters and runs one grid agent operation through a response
 * builder. params puts grid and cluster first and then the extra pairs, and user() adds the
 * caller's name for the queue and own-job listings. Host and job views share list.hosts and
 * list.jobs, differing only in the extra parameter and in the builder that shapes the result.
 */
package com.raldanor.rest.grid;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.rest.RestUtils;
import com.raldanor.timing.Traced;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;

/**
 * The grid resource: clusters, hosts, queues and jobs of the grid services (agent com.raldanor.grid), each call
 * with the grid and cluster of the query. The traced bodies are the *_aroundBodyN methods the closures run.
 */
@Path("/grid")
@Produces("application/json")
@Consumes("application/json")
public class GridService {

	/**
	 * The prefix of each service URI; the operation name follows it, as in
	 * //com.raldanor.grid/list.jobs.
	 */
	static final String AGENT = "//com.raldanor.grid/";

	@GET
	@Path("/clusters")
	@Traced
	public Response clusters() {
		// The array holds the instance, then the arguments in declaration order, then a null last
		// slot. The closure's result is cast to Response.
		return (Response) new ClustersAroundClosure(new Object[] { this, null }).run(null);
	}

	@GET
	@Path("/hosts/{host}")
	@Traced
	public Response getHost(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @PathParam("host") String host) {
		// The host path segment is passed on as the host parameter of list.hosts.
		return (Response) new GetHostAroundClosure(new Object[] { this, grid, cluster, host, null }).run(null);
	}

	@GET
	@Path("/hosts")
	@Traced
	public Response hosts(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster) {
		return (Response) new HostsAroundClosure(new Object[] { this, grid, cluster, null }).run(null);
	}

	@GET
	@Path("/queues")
	@Traced
	public Response queues(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster) {
		return (Response) new QueuesAroundClosure(new Object[] { this, grid, cluster, null }).run(null);
	}

	@GET
	@Path("/jobs")
	@Traced
	public Response myJobs(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster) {
		// This differs from allJobs only in its body, which also sends the caller's name.
		return (Response) new MyJobsAroundClosure(new Object[] { this, grid, cluster, null }).run(null);
	}

	@GET
	@Path("/jobs/all")
	@Traced
	public Response allJobs(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster) {
		return (Response) new AllJobsAroundClosure(new Object[] { this, grid, cluster, null }).run(null);
	}

	@GET
	@Path("/jobs/spooler")
	@Traced
	public Response jobsBySpooler(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @QueryParam("spooler") String spooler) {
		return (Response) new JobsBySpoolerAroundClosure(new Object[] { this, grid, cluster, spooler, null }).run(null);
	}

	@GET
	@Path("/hosts/{host}/jobs")
	@Traced
	public Response jobsByHost(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @PathParam("host") String host) {
		return (Response) new JobsByHostAroundClosure(new Object[] { this, grid, cluster, host, null }).run(null);
	}

	@GET
	@Path("/jobs/{jobId}")
	@Traced
	public Response jobInfo(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @PathParam("jobId") String jobId) {
		return (Response) new JobInfoAroundClosure(new Object[] { this, grid, cluster, jobId, null }).run(null);
	}

	@POST
	@Path("/jobs/{jobId}/cancel")
	@Traced
	public Response cancelJob(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @PathParam("jobId") String jobId) {
		return (Response) new CancelJobAroundClosure(new Object[] { this, grid, cluster, jobId, null }).run(null);
	}

	@POST
	@Path("/jobs/{jobId}/suspend")
	@Traced
	public Response suspendJob(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @PathParam("jobId") String jobId) {
		return (Response) new SuspendJobAroundClosure(new Object[] { this, grid, cluster, jobId, null }).run(null);
	}

	@POST
	@Path("/jobs/{jobId}/resume")
	@Traced
	public Response resumeJob(@QueryParam("grid") String grid, @QueryParam("cluster") String cluster, @PathParam("jobId") String jobId) {
		return (Response) new ResumeJobAroundClosure(new Object[] { this, grid, cluster, jobId, null }).run(null);
	}

	/** The parameters of a grid service: grid, cluster, then name/value pairs. */
	private static Map<String, String> params(String grid, String cluster, String... more) {
		// A LinkedHashMap keeps grid and cluster first and the extra pairs in their given order.
		// An absent query parameter is stored as a null value.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("grid", grid);
		params.put("cluster", cluster);
		// Values are read in pairs, and a trailing name without a value is dropped: params(g, c,
		// "host") holds only grid and cluster.
		for (int i = 0; i + 1 < more.length; i += 2) {
			params.put(more[i], more[i + 1]);
		}
		return params;
	}

	/**
	 * Null when the context has no user, so list.queues and list.jobs then receive a null user
	 * value.
	 */
	private static String user() {
		if (ContextUtils.getContext().getUser() == null) {
			return null;
		}
		return ContextUtils.getContext().getUser().getUsername();
	}

	public static Object clusters_aroundBody0(GridService service, JoinPoint joinPoint) {
		// list.clusters takes no grid or cluster, so it gets an empty map.
		return new ClustersResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.clusters", new LinkedHashMap<>());
	}

	public static Object getHost_aroundBody2(GridService service, String grid, String cluster, String host, JoinPoint joinPoint) {
		// Same operation as hosts, with the host name added; HostByNameResponseBuilder builds the
		// entity of that host.
		return new HostByNameResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.hosts", params(grid, cluster, "host", host));
	}

	public static Object hosts_aroundBody4(GridService service, String grid, String cluster, JoinPoint joinPoint) {
		return new AllHostsResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.hosts", params(grid, cluster));
	}

	public static Object queues_aroundBody6(GridService service, String grid, String cluster, JoinPoint joinPoint) {
		// Queues are asked for on behalf of the current user.
		return new AllQueuesResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.queues", params(grid, cluster, "user", user()));
	}

	public static Object myJobs_aroundBody8(GridService service, String grid, String cluster, JoinPoint joinPoint) {
		// The user parameter is what sets this listing apart from allJobs, which sends none.
		return new AllMyJobsResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.jobs", params(grid, cluster, "user", user()));
	}

	public static Object allJobs_aroundBody10(GridService service, String grid, String cluster, JoinPoint joinPoint) {
		return new AllJobsResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.jobs", params(grid, cluster));
	}

	public static Object jobsBySpooler_aroundBody12(GridService service, String grid, String cluster, String spooler, JoinPoint joinPoint) {
		return new JobsBySpoolerResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "spooler.jobs",
				params(grid, cluster, "spoolerdir", StringUtils.removeStart(spooler, "spooler://")));
	}

	public static Object jobsByHost_aroundBody14(GridService service, String grid, String cluster, String host, JoinPoint joinPoint) {
		// list.jobs again, now narrowed by the host parameter.
		return new JobsByHostResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "list.jobs", params(grid, cluster, "host", host));
	}

	public static Object jobInfo_aroundBody16(GridService service, String grid, String cluster, String jobId, JoinPoint joinPoint) {
		// job.info is sent with the path's job id as jobid.
		return new JobsByIdResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "job.info", params(grid, cluster, "jobid", jobId));
	}

	public static Object cancelJob_aroundBody18(GridService service, String grid, String cluster, String jobId, JoinPoint joinPoint) {
		// The POST operations send the same grid, cluster and jobid parameters and differ only in
		// the operation and the builder.
		return new CancelJobResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "job.cancel", params(grid, cluster, "jobid", jobId));
	}

	public static Object suspendJob_aroundBody20(GridService service, String grid, String cluster, String jobId, JoinPoint joinPoint) {
		return new SuspendJobResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "job.suspend", params(grid, cluster, "jobid", jobId));
	}

	public static Object resumeJob_aroundBody22(GridService service, String grid, String cluster, String jobId, JoinPoint joinPoint) {
		return new ResumeJobResponseBuilder(service).execute(RestUtils.GRID_SDF, AGENT + "job.resume", params(grid, cluster, "jobid", jobId));
	}
}
