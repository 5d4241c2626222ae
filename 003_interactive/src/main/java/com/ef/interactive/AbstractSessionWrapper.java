/*
 * Wraps a spooler of type "session" and keeps nearly all interactive-session state as string
 * metadata on that spooler: status and its transition timestamp, warning, frozen mark, cluster,
 * execution host, hook flags and the switches that pick custom service variants. Subclasses supply
 * submit, close, screenshot and log retrieval and the service lookups, and this class runs those
 * services through executeOnSession, which exports the spooler metadata as parameters and runs as
 * the owner when the current user differs. Status changes pass through manageStatusTransition,
 * which runs cleanup and the closing hook on Closed or Failed and writes an audit entry when the
 * status changed. Credentials are refreshed at once by updateCredentials or later by a persistent
 * trigger from scheduleUpdateCredentials, and both build the same trigger id so each can find the
 * other's trigger.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.AuditLog;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;

/**
 * Instance fields hold only the spooler, the environment, the audit log and the lazily resolved
 * remote; every other value is read from or written to spooler metadata on each call, so it
 * persists with the spooler rather than with this wrapper.
 */
public abstract class AbstractSessionWrapper implements SessionWrapper {

	
	/**
	 * Keys of this group are read with Boolean.valueOf, so a missing value or anything other than
	 * "true" (case-insensitive) selects the standard service instead of the custom one.
	 */
	static final String INTERACTIVE_SESSION_USE_CUSTOM_IS_READY = "INTERACTIVE_SESSION_USE_CUSTOM_IS_READY";
	static final String INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER = "INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER";
	private static final String INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL = "INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL";
	private static final String INTERACTIVE_SESSION_USE_CUSTOM_CLEANUP = "INTERACTIVE_SESSION_USE_CUSTOM_CLEANUP";
	private static final String INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS = "INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS";
	private static final String INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE = "INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE";
	
	/**
	 * Stored by name under INTERACTIVE_SESSION_TYPE, and getType parses it back with valueOf, so
	 * the stored text must match a constant name exactly.
	 */
	public static enum SessionType { Grid, Delegate }
	
	//session metadata
	private static final String INTERACTIVE_SESSION_CLASS = "INTERACTIVE_SESSION_CLASS";
	private static final String INTERACTIVE_SESSION_REMOTE = "INTERACTIVE_SESSION_REMOTE";
	private static final String EF_SPOOLER_PROJECT = "EF_SPOOLER_PROJECT";

	private static final String INTERACTIVE_SESSION_DIR = "INTERACTIVE_SESSION_DIR";
	private static final String INTERACTIVE_SESSION_SERVICE_SPOOLER_URI = "INTERACTIVE_SESSION_SERVICE_SPOOLER_URI";
	static final String INTERACTIVE_SESSION_CLUSTER = "INTERACTIVE_SESSION_CLUSTER";
	private static final String INTERACTIVE_SESSION_EXECUTION_HOST = "INTERACTIVE_SESSION_EXECUTION_HOST";
	private static final String INTERACTIVE_SESSION_SCREENSHOT_FILE = "INTERACTIVE_SESSION_SCREENSHOT_FILE";
	
	/**
	 * Joined under INTERACTIVE_SHARED_DIR by checkScreenshot, giving a path relative to the
	 * spooler directory.
	 */
	private static final String SCREENSHOT_BASENAME = "screenshot.png";
	
	/**
	 * Suffixed with "." and the remote id in getDefaultConnectFilePath, so each remote kind gets
	 * its own connection file.
	 */
	private static final String CONNECTION_FILE_NAME = ".connection-file";

	protected final static String INTERACTIVE_SHARED_DIR = "interactive-data";

	/**
	 * Holds the timestamp passed to restoreStatus while a session is frozen; setClosing removes
	 * it, and isFrozen only tests whether it is non-void.
	 */
	private static final String INTERACTIVE_SESSION_FROZEN = "INTERACTIVE_SESSION_FROZEN";
	private static final String INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP = "INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP";
	private static final String INTERACTIVE_SESSION_WARNING = "INTERACTIVE_SESSION_WARNING";
	protected static final int MAX_SHORT_LOG_LINE_SIZE = 80;

	protected final SpoolerDetails session;
	
	protected final ScriptletEnvironment raldanor;
	
	private final AuditLog auditLog;

	/**
	 * Null until getRemote first resolves it from the spooler; after that the same instance is
	 * reused.
	 */
	protected Remote remote = null;
	
	/**
	 * The environment and spooler are assigned before the type check because the check reads
	 * spooler metadata; type and hook flags are written only after it passes, so a spooler of
	 * another type gets no metadata from this constructor. The hook checks prefer an already
	 * stored flag, so re-wrapping an existing session keeps its recorded value instead of reading
	 * the current configuration again.
	 */
	protected AbstractSessionWrapper(final ScriptletEnvironment raldanor,
                                     final SpoolerDetails spooler,
                                     final SessionType sessionType){

		if (raldanor == null){
			throw new IllegalArgumentException("Cannot create a session with a null ScriptletEnvironment.");
		}
		if (spooler == null) {
			throw new IllegalArgumentException("Cannot create a session with a null spooler.");
		}
		this.raldanor = raldanor;
		this.session = spooler;
		this.auditLog = new AuditLog(raldanor);
		String spoolerType = this.session.getMetadata("EF_SPOOLER_TYPE");
		if (!"session".equals(spoolerType)) {
			throw new IllegalArgumentException("The spooler with uri (" + this.session.getUri() + ") is not of type \"session\".");
		}
		this.setType(sessionType);
		this.setStartingHookConfiguredMetadata(this.isSessionStartingHookConfigured());
		this.setClosingHookConfiguredMetadata(this.isSessionClosingHookConfigured());
	}

    private String getWarning(){
		return this.session.getMetadata(AbstractSessionWrapper.INTERACTIVE_SESSION_WARNING);
	}

	private boolean hasWarning(){
		return !EfUtils.isVoid(getWarning());
	}

    /** {@inheritDoc} */
	@Override
	public void setWarning(final String warning){
		// A void warning clears only when one is present, a non-void warning overwrites, and a
		// void warning with nothing stored does nothing and logs nothing.
		if (EfUtils.isVoid(warning) && hasWarning()){
			getLog().info(String.format("Removing warning for session (%s)", getUri()));
	        this.session.removeMetadata(AbstractSessionWrapper.INTERACTIVE_SESSION_WARNING);
		} else if (!EfUtils.isVoid(warning)){
			getLog().info(String.format("Setting warning (%s) for session (%s)", warning, getUri()));
		    this.session.setMetadata(AbstractSessionWrapper.INTERACTIVE_SESSION_WARNING, warning);
		}
	}

    /** {@inheritDoc} */
	@Override
	public String getUri() {
		return this.session.getUri();
	}

    @SuppressWarnings("FeatureEnvy")
	protected void checkScreenshot() {
		if (EfUtils.isVoid(getScreenshotFile())) {
			String screenshotFilename = INTERACTIVE_SHARED_DIR + File.separator + SCREENSHOT_BASENAME;
			File screenshot = this.getSessionFile(screenshotFilename);
			if (screenshot.exists()) {
				this.setScreenshotFile(screenshotFilename);
			}
		}
	}

	private void setScreenshotFile(final String filename) {
		this.session.setMetadata(INTERACTIVE_SESSION_SCREENSHOT_FILE, filename);
	}

	private String getScreenshotFile() {
		return this.session.getMetadata(INTERACTIVE_SESSION_SCREENSHOT_FILE);
	}

    /** {@inheritDoc} */
	@Override
	public abstract void updateScreenshot();

    protected boolean useCustomScreenshotRetrieval() {
        return Boolean.valueOf(this.session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL));
    }

    /** {@inheritDoc} */
	@Override
	public SessionType getType(){
		// Enum.valueOf throws when the stored name is absent or unknown; the constructor always
		// writes it, so a wrapper built here has a value.
		return SessionType.valueOf(this.session.getMetadata("INTERACTIVE_SESSION_TYPE"));
	}

	private void setType(final SessionType sessionType){
		this.session.setMetadata("INTERACTIVE_SESSION_TYPE", sessionType.name());
	}

    /** {@inheritDoc} */
	@Override
	public void setInteractiveClass(final String className){
		if (!EfUtils.isVoid(className)){
			this.session.setMetadata(INTERACTIVE_SESSION_CLASS, className);
		}
	}

    /** {@inheritDoc} */
	@Override
	public void setServiceSpooler(final String serviceSpooler){
		if (!EfUtils.isVoid(serviceSpooler)){
			this.session.setMetadata(INTERACTIVE_SESSION_SERVICE_SPOOLER_URI, serviceSpooler);
		}
	}

    protected String getServiceSpooler() {
        return this.session.getMetadata(INTERACTIVE_SESSION_SERVICE_SPOOLER_URI);
    }

    /** {@inheritDoc} */
	@Override
	public String getSpooler(){
		return this.getUri().replaceFirst("spooler://", "");
	}

    /** {@inheritDoc} */
    @Override
	public String getSessionDir(){
		return this.session.getMetadata(INTERACTIVE_SESSION_DIR);
	}

    /** {@inheritDoc} */
    @Override
	public String getRemoteType() {
		return this.session.getMetadata(INTERACTIVE_SESSION_REMOTE);
	}

    protected void setRemoteType(final String remote) {
        this.session.setMetadata(INTERACTIVE_SESSION_REMOTE, remote);
    }

    /** {@inheritDoc} */
	@Override
	public void setProject(final String project){
		// Void values are ignored so an existing project stays in place.
		if (!EfUtils.isVoid(project))
			this.session.setMetadata(EF_SPOOLER_PROJECT, project);
	}

    /** {@inheritDoc} */
	@Override
	public String getProject(){
		return this.session.getMetadata(EF_SPOOLER_PROJECT);
	}

    /** {@inheritDoc} */
	@Override
	public void setName(String name) {
		if (!EfUtils.isVoid(name))
			this.session.setName(name);
	}

    /** {@inheritDoc} */
	@Override
	public String getName() {
		return this.session.getName();
	}

    /** {@inheritDoc} */
	@Override
	public void setCluster(final String cluster) {
		// Only null is rejected here, so an empty string is stored, unlike setInteractiveClass,
		// which skips any void value.
		if (null != cluster){
			this.session.setMetadata(INTERACTIVE_SESSION_CLUSTER, cluster);
		}
	}

    /** {@inheritDoc} */
	@Override
	public String getCluster() {
		return this.session.getMetadata(INTERACTIVE_SESSION_CLUSTER);
	}

	protected void setExecutionHost(String host) {
		if (null != host){
			session.setMetadata(INTERACTIVE_SESSION_EXECUTION_HOST, host);
		}
	}

    /** {@inheritDoc} */
	@Override
	public String getExecutionHost(){
		return this.session.getMetadata(INTERACTIVE_SESSION_EXECUTION_HOST);
	}

    /** {@inheritDoc} */
	@Override
	public String getOwner() {
		return this.session.getUser();
	}

	protected AuditLog getAuditLog(){
		return auditLog;
	}

	/**
	 * Does not write the status itself; callers store it separately. The Closed/Failed actions run
	 * on every call with that next status, even if the status is unchanged, and the closing hook
	 * guards itself with its ready flag. The TTL is shortened only for sessions that live forever,
	 * using the closed or failed default from configuration.
	 */
	protected void manageStatusTransition(EfUtils.SessionStatus oldStatus, EfUtils.SessionStatus nextStatus, String executionHost) {

		if (null == nextStatus){
			return;
		}

		switch (nextStatus){
            case Closed:
            case Failed:
                this.cleanup();
                this.execClosingHook();
                if (session.livesForever()) {
                    session.setTTL(nextStatus == EfUtils.SessionStatus.Closed ?
                            Configuration.getDefaultClosedTTL(this.raldanor) :
                            Configuration.getDefaultFailedTTL(this.raldanor));
                }
                break;
            case Starting:
            case Running:
                // A null host is ignored by setExecutionHost, so an earlier host stays recorded.
                setExecutionHost(executionHost);
                break;
		}

		//audit log: session status
		if (nextStatus != oldStatus){
			switch (nextStatus){
				case Closed:
					this.getAuditLog().sessionClosed(this);
					break;
				case Failed:
					this.getAuditLog().sessionFailed(this);
					break;
				case Starting:
					this.getAuditLog().sessionStarting(this);
					break;
				case Running:
					this.getAuditLog().sessionRunning(this);
					break;
				case Error:
					this.getAuditLog().sessionError(this);
					break;
				case Closing:
					this.getAuditLog().sessionClosing(this);
					break;
				case Pending:
					this.getAuditLog().sessionPending(this);
					break;
				default:
					this.getAuditLog().otherStatusChange(this);
					break;
			}
		}
	}

    /** {@inheritDoc} */
	@Override
	public EfUtils.SessionStatus getStatus() {
		// Reads the cached metadata as is; refreshAndGetStatus reloads the spooler first to see
		// writes made elsewhere.
		return EfUtils.SessionStatus.forName(session.getMetadata("INTERACTIVE_SESSION_STATUS"));
	}

	protected EfUtils.SessionStatus refreshAndGetStatus() {
		this.session.refresh();
		return EfUtils.SessionStatus.forName(session.getMetadata("INTERACTIVE_SESSION_STATUS"));
	}

	/**
	 * The timestamp is written before the status, and a null status writes neither.
	 */
	protected void setStatus(final EfUtils.SessionStatus status, final long timestamp){
		if (status != null) {
			session.setMetadata(INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP, String.valueOf(timestamp));
			session.setMetadata("INTERACTIVE_SESSION_STATUS", status.name());
		}
	}

	private void freeze(final long timestamp) {
		this.session.setMetadata(INTERACTIVE_SESSION_FROZEN, String.valueOf(timestamp));
	}

	private void thaw() {
		this.session.removeMetadata(INTERACTIVE_SESSION_FROZEN);
	}

	protected boolean isFrozen() {
		return !EfUtils.isVoid(this.session.getMetadata(INTERACTIVE_SESSION_FROZEN));
	}

    /** {@inheritDoc} */
	@Override
	public boolean restoreStatus(final long timestamp) {

		if (!this.session.checkWriteAuthorization()) {
			getLog().error("User is not allowed to restore session " + getUri());
			return false;
		}

		freeze(timestamp);
		this.session.setTTL("forever");

		final EfUtils.SessionStatus oldStatus = this.getStatus();
		this.setStatus(EfUtils.SessionStatus.Running, timestamp);

		this.setWarning("Session restored from " + oldStatus + ". Try to connect and when done use Close.");
		return true;
	}

	protected void cleanup() {
		getLog().info(String.format("Executing cleanup for session (%s)", this.session.getUri()));
		try {
			// Any ExecuteException or TagNotFoundException is logged as a warning and swallowed,
			// so a Closed or Failed transition still goes on to the closing hook.
			this.executeOnSession(this.serviceFor("cleanup", this.useCustomCleanup()), "ef:output");
		} catch (ExecuteException | TagNotFoundException e) {
			// Ignored
			this.getLog().warn("error invoking cleanup on session (" + this.session.getUri() + ")", e);
		}
	}

	/**
	 * Runs only while isClosingHookReady is false: an unconfigured hook counts as ready and a hook
	 * that already succeeded is not run again. A failure stores false and sets a warning, so the
	 * next Closed or Failed transition tries the hook again.
	 */
	private void execClosingHook() {
		if(!isClosingHookReady()){
	    	this.getLog().info(String.format("Executing closing session hook for session (%s)", this.session.getUri()));
			try {
				this.executeOnSession(this.serviceFor("session.closing.hook", false), "ef:success");
				this.setClosingHookReadyMetadata(true);
			} catch (ExecuteException | TagNotFoundException e) {
				// Ignored - we should set warning and log
				this.getLog().error(String.format("Error invoking closing session hook on session (%s): %s", this.session.getUri(), e.getMessage()));
				this.setClosingHookReadyMetadata(false);
				this.setWarning("Error invoking closing session hook.");
			}
		}
	}

    /** {@inheritDoc} */
	@Override
	public boolean setClosing() {
		// Returns false without any change when the caller may not write the session; otherwise it
		// marks Closing with the current time and clears the frozen mark set by restoreStatus.
		if(!this.session.checkWriteAuthorization()){
			return false;
		}
		this.setStatus(EfUtils.SessionStatus.Closing, System.currentTimeMillis());
		this.thaw();
		return true;
	}

	/**
	 * Close Session without more authorization checks
	 * @throws ExecuteException
	 * @throws TagNotFoundException 
	 */
	@Override
	public abstract void close() throws ExecuteException, TagNotFoundException;
	
    /** {@inheritDoc} */
	@Override
	public void fail(final String message){
		// Writes warning, status and audit entry directly without calling manageStatusTransition,
		// so no cleanup or closing hook runs from here.
		this.setWarning(message);
		this.setStatus(EfUtils.SessionStatus.Failed, System.currentTimeMillis());
		this.getAuditLog().sessionFailed(this);
	}

	protected void submissionFailed(final Exception exc){
		// Same sequence as fail, but the warning carries the exception message and the audit entry
		// receives the exception.
		this.setWarning("Failed interactive job submission: "+exc.getMessage());
		this.setStatus(EfUtils.SessionStatus.Failed, System.currentTimeMillis());
		this.getAuditLog().sessionSubmissionFailed(this, exc);
	}

	@Override
	public abstract void submit() throws ExecuteException, TagNotFoundException;

    @Override
    public abstract String getSessionLog();

    /**
     * Null or empty input returns "" with no wrapper. For a 100-character log and size 80,
     * splitIndex is (80-5)/2 = 37, giving the first 37 characters, "[...]" and the last 37 inside
     * "Log returned (...)". With size below 5, splitIndex is 0 and only the placeholder remains.
     */
    protected static String ellipsis(final String log, final int size) {
        final String result;
        if (EfUtils.isVoid(log)) {
            result = "";
        } else if (log.length() > size) {
            final String placeholder = "[...]";
            final int splitIndex = Math.max(0, (size - placeholder.length()) / 2);
            result = String.format("Log returned (%s%s%s)", log.substring(0, splitIndex), placeholder, log.substring(log.length() - splitIndex));
        } else {
            result = String.format("Log returned (%s)", log);
        }
        return result;
    }

	protected Log getLog(){
		// The logger is named after the concrete subclass, not this class.
		return raldanor.getLog(this.getClass().getName());
	}

	/**
	 * Both lookups return the service to run; useCustom selects the custom variant named by the
	 * matching INTERACTIVE_SESSION_USE_CUSTOM_* flag.
	 */
	abstract ServiceDetails serviceFor(String serviceName, boolean useCustom);

	abstract ServiceDetails sessionServiceFor(String serviceName, boolean useCustom);

	/**
	 * Returns "" when the file is missing, unreadable or fails to read, logging the last two
	 * cases. FileUtils.readFileToString(File) decodes with the platform default charset.
	 */
	protected String readTextFile(final String fileName) {
		String result = "";
		final File file = getSessionFile(fileName);
		this.getLog().debug(String.format("Getting log of session (%s) using file (%s)", this.session.getUri(), file.getAbsolutePath()));
		// Runs before the existence check so that a refreshed directory listing can make a
		// just-written file visible.
		this.refreshParentDirIfNeeded(file);
		
        if (file.exists()) {
            if (file.canRead()) {
				try {
					result = FileUtils.readFileToString(file);
				} catch (final IOException e) {
					this.getLog().error(String.format("Unable to read file (%s)",file.getAbsolutePath()));
				}
			} else {
				this.getLog().error(String.format("Cannot read file (%s)",file.getAbsolutePath()));
			}
		}
		return result;
	}

	private File getSessionFile(final String fileName) {
		return new File(this.getSpooler(), fileName);
	}

	/**
	 * Never propagates the service exceptions: on failure it logs a warning and returns the fixed
	 * text "Error retrieving text", which callers cannot tell apart from real output by type.
	 */
	protected String executeText(final ServiceDetails service) {
		String serviceOutput;
		try {
            serviceOutput = executeOnSession(service, "ef:output").getTextContent();
		} catch (ExecuteException | TagNotFoundException e) {
			// Ignored
			this.getLog().warn(String.format("Error invoking (%s) on session (%s)", service.getUri(), this.session.getUri()), e);
            serviceOutput = "Error retrieving text";
		}
        return serviceOutput;
	}

    protected final Element executeOnSession(final ServiceDetails service,
                                             final String tagName) throws ExecuteException, TagNotFoundException {
        return this.executeOnSession(service, null, tagName);
    }

	/**
	 * Parameters start with the exported metadata of this spooler and then take the extra entries.
	 * When the current user is not the owner, the run is made as the owner, so services see the
	 * owner's identity whoever triggered the call.
	 */
	protected final Element executeOnSession(final ServiceDetails service,
                                             final Map<String, String> params,
                                             final String tagName) throws ExecuteException, TagNotFoundException {
		final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap()
				.exportMetadata(this.session.getUri())
                .putAll(params);

		if (this.requiresImpersonation()) {
			builder.asUser(this.session.getUser());
		}

		this.getLog().debug(String.format("Executing service (%s) on session (%s)", service.getUri(), this.session.getUri()));

		final Element element = Utils.execute(raldanor, service, tagName, builder);
		return element;
	}

	private boolean requiresImpersonation() {
		// The current user comes from the EF_USER property of the environment.
		return !this.getCurrentUser().equals(this.session.getUser());
	}

    /** {@inheritDoc} */
	@Override
	public Element toNode(){
		return this.session.toNode();
	}

    /** {@inheritDoc} */
	@Override
	public void setGroupGuests(final HashMap<String, String> fullAccessUsers,
                               final HashMap<String, String> viewOnlyAccessUsers){
		// Both guest groups are replaced, then updateCredentials runs, which is subject to its own
		// authorization, support and trigger checks.
		this.session.setGroupGuests("interactive-collaborators", fullAccessUsers);
		this.session.setGroupGuests("interactive-viewers", viewOnlyAccessUsers);
		this.updateCredentials();
	}

	/**
	 * Opens and closes a directory stream on the parent only when the file looks missing or
	 * unreadable; any failure, such as a missing parent, is logged as a warning and not thrown.
	 */
	private void refreshParentDirIfNeeded(final File file) {
		try {
			if (!file.exists() || !file.canRead()) {
				// Force parent directory refresh
                Files.newDirectoryStream(file.toPath().getParent()).close();
            }
		} catch (final Exception exc) {
			this.getLog().warn("Failure checking existence of file (" + file + "): " + exc.getClass().getName() + ": " + exc.getMessage());
		}
	}

    protected boolean useCustomIsReady() {
        return Boolean.valueOf(this.session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_IS_READY));
    }

    private boolean useCustomCleanup() {
        final String customCleanupPropertyValue = this.session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_CLEANUP);
        return Boolean.valueOf(customCleanupPropertyValue);
    }

    protected boolean useCustomLogReader() {
		String value = this.session.getMetadata(AbstractSessionWrapper.INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER);
		return Boolean.valueOf(value);
	}

	protected boolean useCustomConnectFile() {
		return Boolean.valueOf(this.session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE));
	}

	private boolean useCustomUpdateCredentials() {
		return Boolean.valueOf(this.session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS));
	}

	/**
	 * Writing either true or false makes the key non-void, and sessionSupportsUpdateCredentials
	 * tests only that, so false still marks support but selects the standard service.
	 */
	protected void setUseCustomUpdateCredentials(final boolean useCustomUpdateCredentials) {
		this.session.setMetadata(INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS, String.valueOf(useCustomUpdateCredentials));
	}

	/**
	 * Both the session flag and the remote must agree; this also resolves and caches the remote.
	 */
	public boolean supportsUpdateCredentials() {
		return this.sessionSupportsUpdateCredentials() && this.getRemote().supportsUpdateCredentials();
	}
	
	private boolean sessionSupportsUpdateCredentials() {
		return !EfUtils.isVoid(this.session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS));
	}

	/**
	 * Updates the credentials of the session's remote, if both the session and the remote support it,
	 * by executing the update credentials service on the session and storing them as session metadata.
	 */
    @Override
	public void updateCredentials(){
		//do nothing if user not allowed to write on session
		if(!this.session.checkWriteAuthorization()){
			this.getLog().error(String.format(
					"Session (%s) with owner (%s) has been requested to update credentials by user (%s)",
					this.getUri(), this.getOwner(), this.getCurrentUser()));
			return;
		}

		//do nothing for sessions that do not support updating credentials
		if(!this.sessionSupportsUpdateCredentials()){
			this.getLog().info(
					String.format("Session (%s) does not support credentials update, probably it's an old session", this.getUri()));
			return;
		}		
	
		/*
		 * when not running as a scheduled request, skip the update if the scheduled update trigger is about
		 * to start, otherwise delete the trigger since the credentials are updated now
         */
		final boolean isTrigger = Boolean.parseBoolean(this.raldanor.getEnvironment().getProperty("EF_SCHEDULED_REQUEST"));
		if (!isTrigger) {
			final String triggerId = this.getUpdateCredentialsTriggerId();
			final TriggerDetails trigger = this.raldanor.getTrigger(triggerId, "interactive");
			if (trigger != null) {
				final long now = System.currentTimeMillis();
				final long triggerDate = trigger.getStartTime().getTime();
				final long diff = triggerDate - now;
				if (diff <= 3*1000){
					this.getLog().info(
							String.format("Trigger (%s) for session (%s) is close to start so skipping update credentials", triggerId, this.getUri()));
					return;
				} else {
					try {
						trigger.delete();
						this.getLog().info(
								String.format("Trigger (%s) for session (%s) has been deleted since credentials are updated now", triggerId, getUri()));
					} catch(final UnauthorizedOperationException exc){
						this.getLog().error(
								String.format("Trigger (%s) for session (%s) could not be deleted", triggerId, getUri()), exc);
					}
				}
			}
		}

		final Remote remote = this.getRemote();
		// Remote.updateCredentials must return true for anything to run. The metadata is written
		// only after the service reports ef:success, so a failed run leaves the previous
		// credentials metadata in place.
		if(remote.supportsUpdateCredentials() && remote.updateCredentials(this.session)){

			//update credentials calling the service
			final Map<String, String> credParams = new HashMap<>();
			remote.addCredentialsParamsTo(credParams);
			final ServiceDetails service = this.sessionServiceFor("update.credentials", this.useCustomUpdateCredentials());
			this.getLog().debug(String.format("Updating credentials of %s calling service (%s) on session (%s)", remote, service.getUri(), getUri()));
			try {
				this.executeOnSession(service, credParams, "ef:success");
				//store the credentials as session metadata
				this.getLog().debug(String.format("Updating credentials of %s as spooler metada of session (%s)", remote, getUri()));
				remote.addCredentialsMetadataTo(this.session);
				this.getLog().info(String.format("Credentials of %s on session (%s) has been successfully updated", remote, this.getUri()));
			} catch (ExecuteException exc) {
				this.getLog().error(String.format("Credentials update of %s on session (%s) failed executing service (%s)", remote, this.getUri(), service.getUri()), exc);
			} catch (TagNotFoundException exc){
				this.getLog().error(String.format("Credentials update of %s on session (%s) failed calling service (%s): %s", remote, this.getUri(), service.getUri(), exc.getMessage()));
			}
		} else {		
			this.getLog().info(
					String.format("Session (%s) with %s does not support credentials update.", this.getUri(), remote));
		}
	}

	/**
	 * For spooler path "/x/s" and remote id "r1" with '/' as separator this yields
	 * "/x/s/interactive-data/.connection-file.r1".
	 */
	protected String getDefaultConnectFilePath() {
		return this.session.getPath() + File.separator + AbstractSessionWrapper.INTERACTIVE_SHARED_DIR +
				File.separator + AbstractSessionWrapper.CONNECTION_FILE_NAME + "." + this.getRemote().getId();
	}

	private String getCurrentUser() {
		return this.raldanor.getEnvironment().getProperty("EF_USER");
	}

	/**
	 * Resolved once per wrapper, so a later change to the remote metadata does not change the
	 * cached instance.
	 */
	private Remote getRemote() {
		if (this.remote == null) {
			this.remote = Remote.getRemote(this.session, this.raldanor);
		}
		return this.remote;
	}

    @Override
	public void scheduleUpdateCredentials(){
		final String sessionUri = this.getUri();
		final boolean supportsUpdateCreds = this.supportsUpdateCredentials();
		if (supportsUpdateCreds){
			final long passwordTtlMs = Configuration.getPasswordTtlMs(this.raldanor);
			if (passwordTtlMs > 0) {
				// schedule a trigger to update the credentials after the password TTL
				final String triggerId = this.getUpdateCredentialsTriggerId();
				try {
					final TriggerDetails trigger = this.raldanor.getTrigger(triggerId, "interactive");
					if (trigger == null) {
						final Calendar scheduledTime = Calendar.getInstance();
							// Milliseconds become whole seconds, e.g. 3600000 ms gives 3600 s; a
							// remainder below one second is dropped.
							scheduledTime.add(Calendar.SECOND, (int)(passwordTtlMs / 1000));
						final Trigger simpleTrigger = TriggerBuilder.newSimpleTrigger()
								.withId(triggerId)
								.withGroup("interactive")
								.onDuplicate(TriggerBuilder.OnDuplicateBehavior.IGNORE)
								.markAsPersistent()
								.startAt(scheduledTime.getTime())
								.build();
						final Map<String, String> map = new HashMap<>();
						map.put("sessionUri", sessionUri);
						TriggerDetails triggerDetails = this.raldanor.schedule("//com.raldanor.interactive/update.session.credentials",
								map, simpleTrigger);
						this.getLog().debug(String.format("Trigger (%s) for session (%s) has been scheduled at (%s)",
								triggerDetails.toString(), sessionUri, scheduledTime.getTime()));
					} else {
						this.getLog().debug(String.format("Trigger (%s) for session (%s) is already scheduled at (%s)",
								triggerId, sessionUri, ((Trigger) trigger).getStartTime()));
					}
				} catch (final Exception exc){
					this.getLog().error(String.format("Error scheduling trigger (%s) for session (%s)", triggerId, sessionUri), exc);
				}
			} else {
				this.getLog().debug(String.format("Session (%s) passwords will not get updated since %s is (%s)",
						sessionUri, "INTERACTIVE_SESSION_PASSWORD_TTL", Configuration.getPasswordTtl(this.raldanor)));
			}
		} else {
			if (this.getLog().isDebugEnabled()){
				this.getLog().debug(String.format("Session (%s) with %s does not support credentials update.", sessionUri, this.getRemote().getId()));
			}
		}
	}

	private String getUpdateCredentialsTriggerId() {
		return "update-credentials-" + this.getOwner() + '/' + basenameUri(this.getUri());
	}

	/**
	 * When the URI does not parse, the text after the last '/' is used, e.g. "bad uri/s42" gives
	 * "s42".
	 */
	private String basenameUri(final String sessionUri) {
		String result;
		try{
			result = (new File(new URI(sessionUri).getPath())).getName();
		} catch (URISyntaxException exc) {
			this.getLog().error(String.format("Error parsing session URI (%s)", sessionUri), exc);
			//I try to do something sensible without throwing the exception
			result = sessionUri.substring(sessionUri.lastIndexOf('/') + 1);
		}
		return result;
	}

	//// starting/closing hooks management
	boolean isSessionStartingHookConfigured() {
		String hookConfigured = this.session.getMetadata("INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED");
		boolean isSessionStartingHookConfigured;
		if(EfUtils.isVoid(hookConfigured)){
			String sessionStartingHook = Configuration.getSessionStartingHook(this.raldanor);
			isSessionStartingHookConfigured = !EfUtils.isVoid(sessionStartingHook);
			if(isSessionStartingHookConfigured){
				this.getLog().info(String.format(
                        "Session (%s) has starting hook configured (%s)", this.getUri(), sessionStartingHook));
			} else {
				this.getLog().info(String.format(
                        "Session (%s) does not have starting hook configured", this.getUri()));
			}
		} else {
			isSessionStartingHookConfigured = Boolean.valueOf(hookConfigured);
		}
		return isSessionStartingHookConfigured;
	}

	/**
	 * An unconfigured hook counts as ready, so callers waiting on it are not blocked; a configured
	 * one is ready only when its stored flag is "true".
	 */
	boolean isStartingHookReady() {
		boolean result;
		if (this.isSessionStartingHookConfigured()) {
			String startingHookReady = this.getStartingHookReadyMetadata();
			this.getLog().info(String.format(
                    "Session (%s) has starting hook ready (%s)", this.getUri(), startingHookReady));
			result = Boolean.valueOf(startingHookReady);
		} else {
			/* if the hook is not configured then we just take treat as if it has ended successfully as it has actually never been
				* executed but we don't want additional problems
				*/
			result = true;
		}
		return result;
	}

	private String getStartingHookReadyMetadata() {
		return this.session.getMetadata("INTERACTIVE_SESSION_STARTING_HOOK_READY");
	}

	void setStartingHookReadyMetadata(final Boolean startingHookReady) {
		this.getLog().info(String.format(
                "Set starting hook ready to (%s) for session (%s)", startingHookReady, this.getUri()));
		this.session.setMetadata("INTERACTIVE_SESSION_STARTING_HOOK_READY", startingHookReady.toString());
	}

	boolean isSessionClosingHookConfigured() {
		String hookConfigured = this.session.getMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED");
		boolean isSessionClosingHookConfigured;
		if(EfUtils.isVoid(hookConfigured)){
			String sessionClosingHook = Configuration.getSessionClosingHook(this.raldanor);
			isSessionClosingHookConfigured = !EfUtils.isVoid(sessionClosingHook);
			if(isSessionClosingHookConfigured){
				this.getLog().info(String.format(
                        "Session (%s) has closing hook configured (%s)", this.getUri(), sessionClosingHook));
			} else {
				this.getLog().info(String.format(
                        "Session (%s) does not have closing hook configured", this.getUri()));
			}
		} else {
			isSessionClosingHookConfigured = Boolean.valueOf(hookConfigured);
		}
		return isSessionClosingHookConfigured;
	}

	/**
	 * Same rules as isStartingHookReady, using the closing hook flags.
	 */
	boolean isClosingHookReady() {
		boolean result;
		if (this.isSessionClosingHookConfigured()) {
			String closingHookReady = this.getClosingHookReadyMetadata();
			this.getLog().info(String.format(
                    "Session (%s) has closing hook ready (%s)", this.getUri(), closingHookReady));
			result = Boolean.valueOf(closingHookReady);
		} else {
			/* if the hook is not configured then we just take treat as if it has ended successfully as it has actually never been
				* executed but we don't want additional problems
				*/
			result = true;
		}
		return result;
	}

	private String getClosingHookReadyMetadata() {
		return this.session.getMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_READY");
	}

    void setClosingHookReadyMetadata(final Boolean isClosingHookReady) {
		this.getLog().info(String.format(
                "Session (%s) set closing hook ready to (%s)", this.getUri(), isClosingHookReady));
		this.session.setMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_READY", isClosingHookReady.toString());
	}

	void setStartingHookConfiguredMetadata(boolean isHookConfigured) {
		this.session.setMetadata("INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED", Boolean.toString(isHookConfigured));
	}

	void setClosingHookConfiguredMetadata(boolean isHookConfigured) {
		this.session.setMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED", Boolean.toString(isHookConfigured));
	}

	/**
	 * Runs the starting hook only when it is not ready and stores the outcome either way, so a
	 * failed hook runs again on the next call while a successful one is not repeated.
	 */
	boolean retrieveStartingHookReady() {
		boolean isStartingHookReady = this.isStartingHookReady();
		if(!isStartingHookReady){
			try {
				this.executeOnSession(this.serviceFor("session.starting.hook", false), "ef:success");
				isStartingHookReady = true;
			} catch (ExecuteException | TagNotFoundException e) {
				// Ignored - we should set warning and log
				this.getLog().error(String.format("Error invoking session.starting.hook on session (%s): %s", this.session.getUri(), e.getMessage()));
				isStartingHookReady = false;
			}
			this.setStartingHookReadyMetadata(isStartingHookReady);
		}
		return isStartingHookReady;
	}

}
