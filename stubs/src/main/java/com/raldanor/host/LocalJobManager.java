/*
 * Stand-in for a job-manager plug-in of interactive sessions (not part of this project), registered as the services
 * //interactive.local/{submit,status,close}. A job is the session's command run on this machine as a process of its
 * own (setsid), in the session folder (INTERACTIVE_SESSION_DIR) with its output in session.log there, for the portal
 * user the service runs as (EF_USER, recorded with the job; the process runs as this OS user). The job id is the
 * process id; the jobs are kept in $EF_ROOT/var/jobs/local. Its status comes from the process: Running while it
 * runs, Pending while it is stopped, Closed once it has ended; close ends it and its children.
 */
package com.raldanor.host;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class LocalJobManager {

    private static final String IA = "http://www.raldanor.com/2012/Interactive";

    private final ScriptletEnvironment env;

    public LocalJobManager(ScriptletEnvironment env) {
        this.env = env;
    }

    private String prop(String name) {
        return env.getEnvironment().getProperty(name);
    }

    private Path job(String id) {
        return Paths.get(prop("EF_ROOT"), "var", "jobs", "local", id + ".job");
    }

    /** Starts the request's command (or commandfile, run by bash): ia:job. */
    public String submit() throws Exception {
        String command = prop("command");
        if (Utils.isVoid(command) && Utils.isVoid(prop("commandfile"))) {
            throw new EFErrorException("Job submission failed", "No command to run");
        }
        File dir = new File(prop("INTERACTIVE_SESSION_DIR"));
        ProcessBuilder pb = new ProcessBuilder("setsid", "bash", "-c", Utils.isVoid(command) ? "exec bash \"$commandfile\"" : command);
        env.getEnvironment().forEach((k, v) -> pb.environment().put((String) k, (String) v));
        pb.directory(dir).redirectInput(new File("/dev/null")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "session.log")));
        String id = Long.toString(pb.start().pid());
        String[] stat = stat(id);
        Properties job = new Properties();
        job.setProperty("user", prop("EF_USER"));
        job.setProperty("command", Utils.isVoid(command) ? prop("commandfile") : command);
        job.setProperty("session", String.valueOf(prop("EF_EXPORT_SPOOLER_METADATA")));
        job.setProperty("started", stat == null ? "" : stat[19]);
        Files.createDirectories(job(id).getParent());
        try (Writer w = Files.newBufferedWriter(job(id))) {
            job.store(w, "job");
        }
        return status(id);
    }

    /** The status of job INTERACTIVE_SESSION_JOBID: ia:job. */
    public String status() throws Exception {
        return status(prop("INTERACTIVE_SESSION_JOBID"));
    }

    /** Ends job INTERACTIVE_SESSION_JOBID (SIGTERM to it and its children). */
    public String close() throws Exception {
        String id = prop("INTERACTIVE_SESSION_JOBID");
        if (status(id).contains("status=\"Closed\"")) {
            return success("Job " + id + " has already ended");
        }
        ProcessHandle.of(Long.parseLong(id)).ifPresent(p -> {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        });
        return success("Job " + id + " ended");
    }

    private static String success(String message) {
        return "<ef:success xmlns:ef=\"" + Host.NS + "\"><ef:message>" + message + "</ef:message></ef:success>";
    }

    private String status(String id) throws Exception {
        if (Utils.isVoid(id) || !Files.exists(job(id))) {
            throw new EFErrorException("Job not found", "No local job " + id);
        }
        Properties job = new Properties();
        try (Reader r = Files.newBufferedReader(job(id))) {
            job.load(r);
        }
        String[] stat = stat(id);
        String state = stat == null || !stat[19].equals(job.getProperty("started")) ? "X" : stat[0];
        String status = "ZXx".contains(state) ? "Closed" : "Tt".contains(state) ? "Pending" : "Running";
        return String.format("<ia:job xmlns:ia=\"%s\" id=\"%s\" status=\"%s\" host=\"%s\" user=\"%s\"/>", IA, id, status,
                new ServerInfo().getHost(), job.getProperty("user"));
    }

    /** The fields of /proc/PID/stat after the command name (state first, start time at 19), or null. */
    private static String[] stat(String pid) {
        try {
            String stat = Files.readString(Paths.get("/proc", pid, "stat"));
            return stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        } catch (IOException e) {
            return null;
        }
    }
}
