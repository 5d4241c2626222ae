/*
 * Stand-in for a grid back-end plug-in (not part of this project), registered as the //com.raldanor.grid/ services
 * list.clusters, list.hosts, list.queues, list.jobs, job.info, spooler.jobs, job.cancel, job.suspend, job.resume.
 * It answers GridML from the tables of $EF_ROOT/var/grid (blank-separated columns, # comments):
 *   clusters.table  CLUSTER GRID
 *   hosts.table     NAME STATUS CPUS LOAD
 *   queues.table    NAME STATUS PRIORITY
 *   jobs.table      ID OWNER STATUS [HOST [QUEUE [SPOOLER_URI [NAME]]]]   (STATUS an EF job status; "-" for none)
 * Parameters: grid, cluster (echoed on the lists), user, host, jobid, spoolerdir. Cancel, suspend and resume change
 * the status of a job of the caller (Exit, Suspended, Running) in jobs.table.
 */
package com.raldanor.host;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GridBackend {

    private static final String GRID = "http://www.raldanor.com/2000/GRID";

    private final ScriptletEnvironment env;

    public GridBackend(ScriptletEnvironment env) {
        this.env = env;
    }

    private String prop(String name) {
        return env.getEnvironment().getProperty(name);
    }

    private Path table(String name) {
        return Paths.get(prop("EF_ROOT"), "var", "grid", name + ".table");
    }

    private List<String[]> rows(String name) throws IOException {
        Path table = table(name);
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.exists(table) ? Files.readAllLines(table) : List.<String>of()) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    private static String col(String[] row, int i) {
        return i < row.length && !row[i].equals("-") ? row[i] : null;
    }

    private Element list(String name) {
        Document doc = new DocParser().newDocument();
        Element list = doc.createElementNS(GRID, "grid:" + name);
        list.setAttribute("type", prop("grid") == null ? "" : prop("grid"));
        list.setAttribute("cluster", prop("cluster") == null ? "" : prop("cluster"));
        doc.appendChild(list);
        return list;
    }

    private static Element child(Element parent, String name, Object text) {
        Element e = parent.getOwnerDocument().createElementNS(GRID, "grid:" + name);
        if (text != null) {
            e.setTextContent(text.toString());
        }
        parent.appendChild(e);
        return e;
    }

    public Element clusters() throws IOException {
        Element list = list("cluster-list");
        for (String[] row : rows("clusters")) {
            Element c = child(list, "cluster", null);
            c.setAttribute("id", row[0]);
            c.setAttribute("type", col(row, 1));
        }
        return list;
    }

    public Element hosts() throws IOException {
        Element list = list("host-list");
        List<String[]> jobs = rows("jobs");
        for (String[] row : rows("hosts")) {
            if (Utils.isVoid(prop("host")) || prop("host").equals(row[0])) {
                Element h = child(list, "host", null);
                h.setAttribute("name", row[0]);
                child(h, "status", col(row, 1));
                child(h, "cpus", col(row, 2));
                child(h, "load", col(row, 3));
                child(h, "jobs", jobs.stream().filter(j -> row[0].equals(col(j, 3)) && "Running".equals(j[2])).count());
            }
        }
        return list;
    }

    public Element queues() throws IOException {
        Element list = list("queue-list");
        List<String[]> jobs = rows("jobs");
        for (String[] row : rows("queues")) {
            Element q = child(list, "queue", null);
            q.setAttribute("name", row[0]);
            q.setAttribute("type", prop("grid") == null ? "" : prop("grid"));
            child(q, "priority", col(row, 2));
            child(q, "status", col(row, 1));
            List<String> states = jobs.stream().filter(j -> row[0].equals(col(j, 4))).map(j -> j[2]).collect(Collectors.toList());
            child(q, "jobs", states.size());
            child(q, "job-pending", states.stream().filter("Pending"::equals).count());
            child(q, "job-running", states.stream().filter("Running"::equals).count());
            child(q, "job-suspended", states.stream().filter("Suspended"::equals).count());
        }
        return list;
    }

    private Element jobs(Predicate<String[]> filter) throws IOException {
        Element list = list("job-list");
        for (String[] row : rows("jobs")) {
            if (row.length >= 3 && filter.test(row)) {
                Element j = child(list, "job", null);
                j.setAttribute("id", row[0]);
                child(j, "owner", row[1]);
                child(j, "status", row[2]).setAttribute("ef", row[2]);
                String[][] optional = { { "execution-host", col(row, 3) }, { "queue", col(row, 4) }, { "spooler-uri", col(row, 5) }, { "name", col(row, 6) } };
                for (String[] o : optional) {
                    if (o[1] != null) {
                        child(j, o[0], o[1]);
                    }
                }
            }
        }
        return list;
    }

    /** The jobs of the user, else of the host, else all. */
    public Element jobs() throws IOException {
        String user = prop("user"), host = prop("host");
        return jobs(r -> Utils.isVoid(user) ? Utils.isVoid(host) || host.equals(col(r, 3)) : user.equals(r[1]));
    }

    public Element jobInfo() throws Exception {
        Element list = jobs(r -> r[0].equals(prop("jobid")));
        if (list.getFirstChild() == null) {
            throw new EFErrorException("Job not found", "No job " + prop("jobid"));
        }
        return list;
    }

    public Element spoolerJobs() throws IOException {
        return jobs(r -> ("spooler://" + prop("spoolerdir")).equals(col(r, 5)));
    }

    public Element cancel() throws Exception {
        return setStatus("Exit", "Pending", "Running", "Suspended");
    }

    public Element suspend() throws Exception {
        return setStatus("Suspended", "Pending", "Running");
    }

    public Element resume() throws Exception {
        return setStatus("Running", "Suspended");
    }

    /** Moves the caller's job jobid from one of the states to the status, in jobs.table. */
    private synchronized Element setStatus(String status, String... from) throws Exception {
        List<String> lines = new ArrayList<>(Files.exists(table("jobs")) ? Files.readAllLines(table("jobs")) : List.of());
        for (int i = 0; i < lines.size(); i++) {
            String[] row = lines.get(i).trim().split("\\s+");
            if (!lines.get(i).trim().startsWith("#") && row.length >= 3 && row[0].equals(prop("jobid"))) {
                if (!row[1].equals(prop("EF_USER"))) {
                    throw new EFErrorException("Job control failed", "Job " + row[0] + " is not a job of " + prop("EF_USER"));
                }
                if (!Arrays.asList(from).contains(row[2])) {
                    throw new EFErrorException("Job control failed", "Job " + row[0] + " is " + row[2]);
                }
                row[2] = status;
                lines.set(i, String.join(" ", row));
                Files.write(table("jobs"), lines);
                return jobInfo();
            }
        }
        throw new EFErrorException("Job not found", "No job " + prop("jobid"));
    }
}
