/*
 * Stand-in for the grid plug-ins' services (grid back-ends such as an LSF or a Slurm plug-in, not part of this
 * project) that the job cache (002) calls through the services registry: job lists, job info, the jobs of a spooler,
 * queue lists, and the cluster and grid lists; and that the REST grid resource (021) calls: host lists and the job
 * controls cancel, suspend and resume. All computed from one table file that a run can edit (setting
 * GRID_BACKEND_TABLE, relative to EF_ROOT; default var/grid/jobs.table). One row a line, "-" for none:
 *   cluster GRID CLUSTER up|down            (CLUSTER "-": the grid answers without a cluster attribute)
 *   queue   GRID CLUSTER NAME PRIORITY STATUS
 *   host    GRID CLUSTER NAME STATUS CPUS LOAD
 *   job     GRID CLUSTER ID STATUS OWNER QUEUE [HOST [SPOOLER_DIR [ARRAY_ID INDEX]]]
 * A job's STATUS is the grid's code: PEND RUN PSUSP USUSP SSUSP DONE EXIT ZOMBI UNKWN.
 * Request parameters: grid, cluster (blank: the grid's first cluster row), jobid (a job or job array id),
 * spoolerdir (the jobs whose SPOOLER_DIR it is), host (a host of the list). A job control changes the STATUS of a job of
 * the caller (EF_USER) in the table: cancel an active job to EXIT; suspend PEND to PSUSP, RUN to USUSP; resume
 * PSUSP to PEND, USUSP and SSUSP to RUN. With _actionid "submit" the answer is the text of an ef:output, as
 * a plug-in's command output is; otherwise ("submitxml") it is the XML itself. An unknown grid or cluster, or a
 * cluster that is down, answers an ef:error instead of GridML.
 */
package com.raldanor.host;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.xml.DocParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GridBackend {

    private static final String GRID = Host.GRID_NS;
    private static final Map<String, String> EF_STATUS = Map.of("PEND", "Pending", "RUN", "Running", "PSUSP", "Suspended",
            "USUSP", "Suspended", "SSUSP", "Interrupted", "DONE", "Done", "EXIT", "Exit", "ZOMBI", "Zombie");

    private final Properties env;

    public GridBackend(ScriptletEnvironment env) {
        this.env = env.getEnvironment();
    }

    public Object listJobs() throws IOException {
        return jobs(job -> true);
    }

    public Object jobInfo() throws IOException {
        String id = env.getProperty("jobid", "");
        return jobs(job -> job[3].equals(id) || (job.length > 10 && job[9].equals(id)));
    }

    public Object spoolerJobs() throws IOException {
        String dir = env.getProperty("spoolerdir", "");
        return jobs(job -> job.length > 8 && job[8].equals(dir));
    }

    public Object listQueues() throws IOException {
        List<String[]> table = table();
        String[] cluster = cluster(table);
        if (cluster.length == 1) {
            return answer(cluster[0]);
        }
        StringBuilder xml = listStart("queue-list", cluster);
        for (String[] queue : rows(table, "queue", cluster)) {
            int[] counts = new int[3];
            for (String[] job : rows(table, "job", cluster)) {
                int i = List.of("Pending", "Running", "Suspended").indexOf(EF_STATUS.getOrDefault(job[4], "Unknown"));
                if (job[6].equals(queue[3]) && i >= 0) {
                    counts[i]++;
                }
            }
            xml.append(String.format("<grid:queue name=\"%s\" type=\"%s\"><grid:priority>%s</grid:priority>"
                    + "<grid:status>%s</grid:status><grid:jobs>%d</grid:jobs><grid:job-pending>%d</grid:job-pending>"
                    + "<grid:job-running>%d</grid:job-running><grid:job-suspended>%d</grid:job-suspended></grid:queue>\n",
                    esc(queue[3]), esc(queue[1]), esc(queue[4]), esc(queue[5]), counts[0] + counts[1] + counts[2],
                    counts[0], counts[1], counts[2]));
        }
        return answer(xml.append("</grid:queue-list>").toString());
    }

    public Object listHosts() throws IOException {
        List<String[]> table = table();
        String[] cluster = cluster(table);
        if (cluster.length == 1) {
            return answer(cluster[0]);
        }
        String name = env.getProperty("host", "");
        StringBuilder xml = listStart("host-list", cluster);
        for (String[] host : rows(table, "host", cluster)) {
            if (name.isBlank() || host[3].equals(name)) {
                long running = rows(table, "job", cluster).stream()
                        .filter(job -> job.length > 7 && job[7].equals(host[3]) && "Running".equals(EF_STATUS.get(job[4]))).count();
                xml.append(String.format("<grid:host name=\"%s\"><grid:status>%s</grid:status><grid:cpus>%s</grid:cpus>"
                        + "<grid:load>%s</grid:load><grid:jobs>%d</grid:jobs></grid:host>\n",
                        esc(host[3]), esc(host[4]), esc(host[5]), esc(host[6]), running));
            }
        }
        return answer(xml.append("</grid:host-list>").toString());
    }

    public Object cancel() throws IOException, EFErrorException {
        Map<String, String> to = new HashMap<>();
        List.of("PEND", "RUN", "PSUSP", "USUSP", "SSUSP").forEach(status -> to.put(status, "EXIT"));
        return control(to);
    }

    public Object suspend() throws IOException, EFErrorException {
        return control(Map.of("PEND", "PSUSP", "RUN", "USUSP"));
    }

    public Object resume() throws IOException, EFErrorException {
        return control(Map.of("PSUSP", "PEND", "USUSP", "RUN", "SSUSP", "RUN"));
    }

    /** Moves the caller's job jobid of the requested cluster to its new status (to: from status to new), in the table. */
    private synchronized Object control(Map<String, String> to) throws IOException, EFErrorException {
        String[] cluster = cluster(table());
        if (cluster.length == 1) {
            return answer(cluster[0]);
        }
        String id = env.getProperty("jobid", ""), user = env.getProperty("EF_USER", "");
        List<String> lines = Files.readAllLines(tablePath());
        for (int i = 0; i < lines.size(); i++) {
            String[] job = lines.get(i).trim().split("\\s+");
            if (job[0].equals("job") && job.length >= 7 && job[1].equals(cluster[1]) && job[2].equals(cluster[2]) && job[3].equals(id)) {
                if (!job[5].equals(user)) {
                    throw new EFErrorException("Job control failed", "Job " + id + " is not a job of " + user);
                }
                if (!to.containsKey(job[4])) {
                    throw new EFErrorException("Job control failed", "Job " + id + " is " + EF_STATUS.getOrDefault(job[4], "Unknown"));
                }
                job[4] = to.get(job[4]);
                lines.set(i, String.join(" ", job));
                Files.write(tablePath(), lines);
                return jobInfo();
            }
        }
        throw new EFErrorException("Job not found", "No job " + id);
    }

    public String listClusters() throws IOException, EFErrorException {
        StringBuilder xml = new StringBuilder("<grid:cluster-list xmlns:grid=\"" + GRID + "\">\n");
        for (String[] row : rows(tableOrError(), "cluster", null)) {
            if (!row[2].equals("-")) {
                xml.append(String.format("<grid:cluster type=\"%s\" id=\"%s\" status=\"%s\"/>\n", esc(row[1]), esc(row[2]), esc(row[3])));
            }
        }
        return xml.append("</grid:cluster-list>").toString();
    }

    public String listGrids() throws IOException, EFErrorException {
        Set<String> grids = new LinkedHashSet<>();
        rows(tableOrError(), "cluster", null).forEach(row -> grids.add(row[1]));
        StringBuilder xml = new StringBuilder("<grid:grid-list xmlns:grid=\"" + GRID + "\">\n");
        grids.forEach(grid -> xml.append("<grid:grid id=\"").append(esc(grid)).append("\"/>\n"));
        return xml.append("</grid:grid-list>").toString();
    }

    /** The job-list of the requested cluster's jobs that match, or its ef:error. */
    private Object jobs(Predicate<String[]> filter) throws IOException {
        List<String[]> table = table();
        String[] cluster = cluster(table);
        if (cluster.length == 1) {
            return answer(cluster[0]);
        }
        StringBuilder xml = listStart("job-list", cluster);
        for (String[] job : rows(table, "job", cluster)) {
            if (filter.test(job)) {
                String grid = job[4].equals("-") ? "UNKWN" : job[4];
                xml.append(String.format("<grid:job id=\"%s\" type=\"%s\"", esc(job[3]), esc(job[1])));
                if (job.length > 10 && !job[9].equals("-")) {
                    xml.append(String.format(" array-id=\"%s\" index=\"%s\"", esc(job[9]), esc(job[10])));
                }
                xml.append("><grid:owner>").append(esc(job[5])).append("</grid:owner><grid:queue>").append(esc(job[6]))
                        .append("</grid:queue>");
                if (job.length > 7 && !job[7].equals("-")) {
                    xml.append("<grid:execution-host>").append(esc(job[7])).append("</grid:execution-host>");
                }
                xml.append(String.format("<grid:status grid=\"%s\" ef=\"%s\">%s</grid:status></grid:job>\n", esc(grid),
                        EF_STATUS.getOrDefault(grid, "Unknown"), esc(grid)));
            }
        }
        return answer(xml.append("</grid:job-list>").toString());
    }

    private StringBuilder listStart(String tag, String[] cluster) {
        return new StringBuilder("<grid:" + tag + " xmlns:grid=\"" + GRID + "\" type=\"" + esc(cluster[1]) + "\""
                + (cluster[2].equals("-") ? "" : " cluster=\"" + esc(cluster[2]) + "\"") + ">\n");
    }

    /** The cluster row that the request names, or a one-element array holding the ef:error to answer. */
    private String[] cluster(List<String[]> table) {
        if (table == null) {
            return new String[] {error("No grid table " + tablePath())};
        }
        String grid = env.getProperty("grid", ""), name = env.getProperty("cluster", "");
        for (String[] row : rows(table, "cluster", null)) {
            if (row[1].equals(grid) && (name.isBlank() || row[2].equals(name))) {
                return row.length > 3 && row[3].equals("down")
                        ? new String[] {error("Cluster (" + row[2] + ") of grid (" + grid + ") is down")} : row;
            }
        }
        return new String[] {error("Unknown cluster (" + name + ") of grid (" + grid + ")")};
    }

    private static List<String[]> rows(List<String[]> table, String kind, String[] cluster) {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : table) {
            if (row[0].equals(kind) && row.length >= Map.of("cluster", 3, "queue", 6, "host", 7, "job", 7).get(kind)
                    && (cluster == null || (row[1].equals(cluster[1]) && row[2].equals(cluster[2])))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private Path tablePath() {
        return Paths.get(env.getProperty("EF_ROOT", ".")).resolve(env.getProperty("GRID_BACKEND_TABLE", "var/grid/jobs.table"));
    }

    /** The table's rows, or null when there is no table file. */
    private List<String[]> table() throws IOException {
        if (!Files.exists(tablePath())) {
            return null;
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(tablePath())) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    private List<String[]> tableOrError() throws IOException, EFErrorException {
        List<String[]> table = table();
        if (table == null) {
            throw new EFErrorException("Grid error", "No grid table " + tablePath());
        }
        return table;
    }

    private static String error(String message) {
        return "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:title>Grid error</ef:title><ef:message>"
                + esc(message) + "</ef:message></ef:error>";
    }

    /** The XML itself, or for _actionid "submit" an ef:output holding it as text. */
    private Object answer(String xml) {
        if (!"submit".equals(env.getProperty("_actionid"))) {
            return xml;
        }
        Document doc = new DocParser().newDocument();
        Element output = doc.createElementNS(Host.NS, "ef:output");
        output.setTextContent(xml);
        doc.appendChild(output);
        return output;
    }

    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
