package com.quaronia.dcvsm.delegate.iaml;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.SessionDescriptor;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionType;
import com.quaronia.dcvsm.delegate.iaml.classes.PropertyType;
import com.quaronia.dcvsm.delegate.iaml.classes.StatusType;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.w3c.dom.Element;

/**
 * Reconciles RaldaNor session spoolers tagged as "dcvsm" with the sessions reported by DCV
 * Session Manager, and converts the remote sessions to IaML types.
 */
public class DCVSMIaMLAdapter extends AbstractScriptlet implements IaMLAdapter {

	/**
	 * The constant goes first in equals, so a spooler with no delegate metadata is simply skipped.
	 */
	final static Predicate<SpoolerDetails> DCVSM_PREDICATE =
			sd -> "dcvsm".equals(sd.getMetadata("INTERACTIVE_SESSION_DELEGATE"));

	private final SMClientFactory smClientFactory;

	/** Constructor */
	public DCVSMIaMLAdapter(final ScriptletEnvironment raldanor)	{
		super(raldanor);
		this.smClientFactory = new SMClientFactory(raldanor);
	}
	
	/**
	 * Constructor with an explicit client factory.
	 */
	DCVSMIaMLAdapter(final ScriptletEnvironment raldanor, final SMClientFactory smClientFactory)	{
		// Lets callers in this package supply the client factory instead of building one from the
		// environment.
		super(raldanor);
		this.smClientFactory = smClientFactory;
	}

	/**
	 * convertSessionStatus calls name() on the looked-up value, so every status
	 * Session.lookupStatus can return needs an entry here. DELETING still reports Running until
	 * the session reaches DELETED.
	 */
	private static final Map<Session.Status, EfUtils.DelegateSessionStatus> delegateSessionStatusMap;
	static {
		delegateSessionStatusMap = new HashMap<>();
		delegateSessionStatusMap.put(Session.Status.CREATING, EfUtils.DelegateSessionStatus.Starting);
		delegateSessionStatusMap.put(Session.Status.READY, EfUtils.DelegateSessionStatus.Running);
		delegateSessionStatusMap.put(Session.Status.DELETING, EfUtils.DelegateSessionStatus.Running);
		delegateSessionStatusMap.put(Session.Status.DELETED, EfUtils.DelegateSessionStatus.Closed);
		delegateSessionStatusMap.put(Session.Status.UNKNOWN, EfUtils.DelegateSessionStatus.Unknown);
	}
	
	@Override
	public DelegateSessionListType getAllDelegateSessions(final String clusterId) throws EFErrorException {
		final List<SpoolerDetails> spoolerList = this.querySessionSpoolerByCluster(raldanor(), clusterId);
		// If no client can be built, this map is empty. Every spooler is then marked UNKNOWN and
		// the returned list is empty.
		final Map<String, Session> sessionMap = getRemoteSessions(clusterId);
		// newly create map used to keep track of those sessions without an associated session spooler in EF
		final Map<String, Session> notMatchingSessionMap = new HashMap<>(sessionMap);
		getLog().debug( String.format("Processing %d DCV Session Manager interactive sessions for cluster: %s" , spoolerList.size(), clusterId) );
		for (SpoolerDetails spooler : spoolerList) {
			SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler);
			updateSessionMetadata(sessionDescriptor, sessionMap, notMatchingSessionMap);
		}
		if(! notMatchingSessionMap.isEmpty()) {
			getLog().info(String.format("Found %d sessions without an associated session spooler! Trying to recover those in %s state", 
					notMatchingSessionMap.size(), Session.Status.READY.name()));
			// Only READY sessions are recovered. A session whose recovery fails stays untracked
			// and is tried again on the next listing, because nothing marks it as attempted.
			notMatchingSessionMap.forEach((key, session) -> {
				if(Session.Status.READY.name().equals(session.state())) {
					final Optional<SpoolerDetails> spooler = recoverSession(session, clusterId);
					if(spooler.isPresent()) {
						SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler.get());
						// The two-argument overload is used here because the leftover map is being
						// iterated and must not be modified inside forEach.
						updateSessionMetadata(sessionDescriptor,sessionMap);
						getLog().info(String.format("Session id %s recovered successfully", session.id()));	
					} else {
						getLog().warn(String.format("Unable to recover session id %s, will retry on the next list sessions execution", session.id()));
					}
				} else {
					getLog().info(String.format("Skipping session id %s since it is not in %s state but is %s", session.id(), Session.Status.READY.name(), session.state()));
				}
			});
		} 
		// The result holds every remote session, including ones that could not be recovered.
		// Spoolers with no remote session are only marked UNKNOWN and do not appear in the result.
		return convertSessions(sessionMap);
	}
	
	/**
	 * Get all the sessions from the remote Session Manager service.
	 * 
	 * @param clusterId a nullable cluster ID value
	 * @return a map of remote sessions.
	 * @throws EFErrorException in case of unexpected processing error
	 */
	private Map<String, Session> getRemoteSessions(final String clusterId) throws EFErrorException {
		getLog().debug("Retrieving remote sessions list from DCV Session Manager");
		final Map<String, Session> sessionMap = new HashMap<>();
		final Optional<SMClient> client = smClientFactory.getClient(clusterId);
		if (!client.isPresent()) {
			getLog().error(String.format("Failed to create DCV Session Manager client for cluster: %s", clusterId));
			return sessionMap;
		}
		final OperationResult<Map<String, Session>,Exception> result = client.get().listSessions();
		return Utils.handleOperationResult(result, "List sessions");
	}

	@Override
	public DelegateSessionListType getDelegateSessionInfo(final String delegateSessionId, final String clusterId) 
			throws IaMLException, EFErrorException {
		final List<SpoolerDetails> spoolerList = this.querySessionSpooler(raldanor(), delegateSessionId);
		// The remote lookup runs before the spooler count is checked.
		Map<String, Session> sessionMap = getRemoteSessionInfo(delegateSessionId, clusterId);
		// Exactly one spooler must carry this delegate id. Both zero and duplicates are rejected.
		if (spoolerList.size() != 1) { 
			getLog().error( String.format("More than one spooler or none (%s) found with delegateSessionId: %s" , spoolerList.size(), delegateSessionId ) );
			throw new IaMLException(String.format("Error getting session info for DCVSM session (%s)", delegateSessionId));
		}
		SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spoolerList.get(0));
		updateSessionMetadata(sessionDescriptor, sessionMap);
		// The list is built from the remote answer, not from the spooler. When the remote session
		// is missing, the list is empty and the spooler state is set to UNKNOWN.
		return convertSessions(sessionMap);
	}
	
	/**
	 * Get session info from remote Session Manager service.
	 * 
	 * @param delegateSessionId the ID of the session the is being requested
	 * @param clusterId a nullable cluster ID value
	 * @return a map of remote sessions.
	 * @throws EFErrorException in case of unexpected processing error
	 */
	private Map<String, Session> getRemoteSessionInfo(final String delegateSessionId, final String clusterId) throws EFErrorException {
		getLog().debug("Calling remote Session Manager!");
		final Map<String, Session> sessionMap = new HashMap<>();
		final Optional<SMClient> client = smClientFactory.getClient(clusterId);
		if (! client.isPresent()) {
			getLog().error(String.format("Failed to create DCV Session Manager client for cluster: %s", clusterId));
			return sessionMap;
		}
		final OperationResult<Map<String, Session>,Exception> result = client.get().getSessionInfo(delegateSessionId);
		return Utils.handleOperationResult(result, "Get Session Info");
	}
	
	
	/**
	 * Query session spoolers by cluster ID.
	 * 
	 * @param raldanor
	 * @param cluster name of the cluster from where the interactive sessions where originated
	 * @return list of Session spooler details 
	 */
	private List<SpoolerDetails> querySessionSpoolerByCluster(ScriptletEnvironment raldanor, final String cluster) {
		return queryAllSpoolers(raldanor,  
				DCVSM_PREDICATE.and(
					sd -> Objects.equals(cluster, sd.getMetadata("INTERACTIVE_SESSION_CLUSTER"))
				)
		);
	}
	
	
	/**
	 * Query session spoolers by delegateSessionId.
	 * 
	 * @param raldanor
	 * @param delegateSessionId delegate session id to match
	 * @return list of Session spooler details 
	 */
	private List<SpoolerDetails> querySessionSpooler(ScriptletEnvironment raldanor, final String delegateSessionId) {
		return queryAllSpoolers(raldanor,  
				DCVSM_PREDICATE.and( 
					sd -> delegateSessionId.equals(sd.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID"))
				)
		);
	}
	
	/**
	 * Generic method for query spoolers.
	 * 
	 * @param raldanor
	 * @param predicate extra predicate to filter spoolers
	 * @return list of Session spooler details 
	 */
	private List<SpoolerDetails> queryAllSpoolers(ScriptletEnvironment raldanor, final Predicate<SpoolerDetails> predicate) {
		// On top of the given filter, only spoolers of type "session" are kept.
		return raldanor.queryAllSpoolers(
				predicate.and( sd -> "session".equals(sd.getType()) )
		);
	}

	/**
	 * Session recovery function.
	 * 
	 * @param session DCV session info
	 * @param clusterId cluster ID string
	 * @return Optional.empty if unable to recover the session, Optional.of(SpoolerDetails) otherwise
	 */
	private Optional<SpoolerDetails> recoverSession(final Session session, final String clusterId) {
		// The new spooler gets metadata with the delegate "dcvsm", the cluster and the remote id.
		// The next cluster query therefore matches it, and the session is not recovered twice.
		final Optional<SpoolerDetails> spooler = createSessionSpooler(session.id());
		spooler.ifPresent( s -> {
			// For example, a remote name "work" becomes "[Recovered] work".
			s.setName(String.format("[Recovered] %s", session.name()));
			s.setMetadata(createRecoveredSessionMetadata(session, clusterId));
		});
		return spooler;
	}
	
	/**
	 * Create the session spooler in EF.
	 * 
	 * @param sessionId DCV session ID
	 * @return  Optional.empty if unable to recover the session spooler, Optional.of(SpoolerDetails) otherwise
	 */
	private Optional<SpoolerDetails> createSessionSpooler(String sessionId) {
		final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
		builder.put("defaultScreenshot", Utils.getDefaultScreenshotPath(raldanor()));
		builder.put("grantServerWrite", "true");
		builder.put("_actionid", "submit");
		ServiceDetails service = Utils.getInteractiveSessionService(raldanor(), "create.session");
		try {
			final Element efSpooler = Utils.execute(raldanor(), service,  "ef:spooler", builder);
			final String sessionUri = efSpooler.getAttribute("uri");
			// A null or empty uri means no spooler was created. The caller gets empty and retries
			// on a later listing.
			if ( EfUtils.isVoid(sessionUri) ) {
				getLog().warn( String.format("Cannot recover session id %s since trying to create a new session spooler resulted in a null sessionUri." , sessionId) );
				return Optional.empty();
			}
			return Optional.of(raldanor().getSpooler(sessionUri));
		} catch (EFErrorException e) {
			// Errors are logged and turned into an empty result, so one failed recovery does not
			// abort the whole listing.
			getLog().warn( String.format("Cannot recover session id %s due to the following error: %s ", sessionId, e.getMessage()) );
			return Optional.empty();
		}
	}
	 
	/**
	 * Helper to generate the session spooler metadata to recover a session.
	 * 
	 * @param session remote session info
	 * @param clusterId cluster ID string
	 * @return a Map with the session spooler metadata
	 */
	private static Map<String, String>  createRecoveredSessionMetadata(final Session session, final String clusterId) {
		Map<String, String> metadata = new HashMap<>();
		// STATUS is "Running" because only READY sessions reach recovery, and READY maps to
		// Running.
		metadata.put("INTERACTIVE_SESSION_TYPE", "Delegate");
		metadata.put("INTERACTIVE_SESSION_STATUS", "Running");
		metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS", "false");
		metadata.put("INTERACTIVE_SESSION_DELEGATE", "dcvsm");
		metadata.put("INTERACTIVE_SESSION_DELEGATESESSIONID", session.id());
		metadata.put("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", session.state());
		metadata.put("INTERACTIVE_SESSION_CLUSTER", clusterId);
		metadata.put("INTERACTIVE_SESSION_REMOTE", "dcv2sm");
		metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER", "true");
		metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "true");
		metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE", "false");
		metadata.put("INTERACTIVE_SESSION_SHAREABLE", "true");
		metadata.put("INTERACTIVE_SESSION_DCV2SM_AUTH", "auto");
		return metadata;
	}
	
	/**
	 * Update session spooler metadata based on Session Manager Session information.
	 * 
	 * @param sessionDescriptor session descriptor instance
	 * @param sessionMap a map of sessions retrieved from DCV Session Manager
	 */
	private void updateSessionMetadata(final SessionDescriptor sessionDescriptor, final Map<String, Session> sessionMap) {
		// The throwaway map makes the removal step a no-op for callers that track no leftovers.
		updateSessionMetadata(sessionDescriptor, sessionMap, new HashMap<>());
	}
	
	/**
	 * Update session spooler metadata based on Session Manager Session information.
	 * 
	 * @param sessionDescriptor session descriptor instance
	 * @param sessionMap a map of sessions retrieved from DCV Session Manager
	 * @param notMatchingSessionMap map of sessions without a spooler
	 */
	private void updateSessionMetadata(final SessionDescriptor sessionDescriptor, final Map<String, Session> sessionMap, final Map<String, Session> notMatchingSessionMap) {
		final Session session = sessionMap.get(sessionDescriptor.getDelegateSessionId());
		if (session != null) {
			// Removal happens only on a match, which keeps the leftover map limited to sessions
			// without a spooler.
			notMatchingSessionMap.remove(sessionDescriptor.getDelegateSessionId());
			getLog().debug(String.format("Interactive Session (%s): Updating spooler metadata for DCVSM Session (%s)", sessionDescriptor.getSpoolerUri(), sessionDescriptor.getDelegateSessionId()));
			sessionDescriptor.setSessionName(session.name());
			sessionDescriptor.setSessionOwner(session.owner());
			sessionDescriptor.setSessionType(session.type());
			sessionDescriptor.setDelegateSessionState(composeDelegateSessionState(session.state(), session.subState(), session.stateReason()));
			sessionDescriptor.setActiveConnections(Long.toString(session.numOfConnections()));
			sessionDescriptor.setStorageRoot(session.storageRoot());
			sessionDescriptor.setLastDisconnectionTime(session.lastDisconnectionTime());
			Server remoteServer = session.server();
			if (remoteServer != null) {
				// The plain hostname is set first so that the EC2 public hostname tag, when
				// present, overwrites it below.
				sessionDescriptor.setExecutionHost(remoteServer.hostname());
				sessionDescriptor.setExecutionPort(remoteServer.port());
				sessionDescriptor.setWebUrlPath(remoteServer.webUrlPath());
				sessionDescriptor.setExecutionIp(remoteServer.ip());
				if ( session.server().tags() != null ) {
					// If the tag is absent, Map.get yields null and the OS is set to null.
					sessionDescriptor.setOS( session.server().tags().get("dcv:os-family") );
					if (  session.server().tags().containsKey("AWS_EC2_PUBLIC_HOSTNAME") ) {
			 			sessionDescriptor.setEC2PublicHostname( session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME") );
			 			// on EC2 instances the public hostname is used as execution host
			 			sessionDescriptor.setExecutionHost( session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME") );
			 		}
					if (  session.server().tags().containsKey("AWS_EC2_PUBLIC_IPV4") ) {
			 			sessionDescriptor.setEC2PublicIPV4( session.server().tags().get("AWS_EC2_PUBLIC_IPV4") );
			 		}
					if (  session.server().tags().containsKey("AWS_EC2_INSTANCE_ID") ) {
			 			sessionDescriptor.setEC2InstanceId( session.server().tags().get("AWS_EC2_INSTANCE_ID") );
			 		}
					if (  session.server().tags().containsKey("AWS_EC2_INSTANCE_TYPE") ) {
			 			sessionDescriptor.setEC2InstanceType( session.server().tags().get("AWS_EC2_INSTANCE_TYPE") );
			 		}
				}
				
			}
			
		} else {
			getLog().warn(String.format("No remote Session found for spooler %s and remoteSessionId (%s). Forcing remote state to UNKNOWN", 
								sessionDescriptor.getSpoolerUri(), sessionDescriptor.getDelegateSessionId()));
			// Only the state is changed. The other descriptor fields keep their previous values.
			sessionDescriptor.setDelegateSessionState(Session.Status.UNKNOWN.getName());
		}
	}
	
	/**
	 * Sessions converter from JAVA native data structures to JAXB ones (IaML schema based).
	 * 
	 * @param sessionMap a map of sessions to convert
	 * @return instance of JAX-B annotated {@link DelegateSessionListType}.
	 */
	private DelegateSessionListType convertSessions(final Map<String, Session> sessionMap) {
		final DelegateSessionListType delegateSessionList = newDelegateSessionListType();
		for (Map.Entry<String, Session> entry : sessionMap.entrySet()) {
			final DelegateSessionType delegateSession = convertSession( entry.getValue() );
			getLog().debug( String.format("Adding converted DCVSM session: %s to delegate session list. Status: %s", delegateSession.getId(), delegateSession.getStatus().getEf()) );
			delegateSessionList.getDelegateSession().add( delegateSession );
		}
		return delegateSessionList;
	}
	
	/**
	 * Sessions converter from JAVA native data structures to JAXB ones (IaML schema based).
	 * 
	 * @param session model session instance
	 * @return instance of JAX-B annotated {@link DelegateSessionType}.
	 */
	private DelegateSessionType convertSession(final Session session) {
		getLog().debug(String.format("Converting DCVSM Session: %s to Delegate Session", session.id()));
		final DelegateSessionType delegateSession = new DelegateSessionType();
		delegateSession.setId(session.id());
		delegateSession.setType("dcvsm");
		delegateSession.setStatus( convertSessionStatus( session.state() ) );
		// Null fields are left unset, and null creation time or type adds no property.
		if ( session.name() != null  ) {
			delegateSession.setName( session.name() );
		}
		if ( session.owner() != null  ) {
			delegateSession.setOwner( session.owner() );
		}
		if ( session.creationTime() != null  ) {
			PropertyType creationTimeProperty = new PropertyType();
			creationTimeProperty.setId("creation-time");
			creationTimeProperty.setValue( session.creationTime() );
			delegateSession.getProperty().add( creationTimeProperty );
		}
		if ( session.type() != null  ) {
			PropertyType sessionTypeProperty = new PropertyType();
			sessionTypeProperty.setId("session-type");
			sessionTypeProperty.setValue( session.type() );
			delegateSession.getProperty().add( sessionTypeProperty );
		}
		return delegateSession;
	}
	
	/**
	 * Status converter
	 * 
	 * @param status string representing session status
	 * @return instance of JAX-B annotated {@link StatusType}.
	 */
	private StatusType convertSessionStatus(final String status) {
		final Session.Status remoteStatus = Session.lookupStatus(status, getLog());
		// For example, "READY" becomes Running, and its mapped name fills both the ef and value
		// fields.
		final String efSessionStatus = delegateSessionStatusMap.get(remoteStatus).name();
		final StatusType delegateSessionStatus = new StatusType();
		// The raw remote state string is kept alongside the mapped EF status.
		delegateSessionStatus.setDelegate( status );
		delegateSessionStatus.setEf( efSessionStatus );
		delegateSessionStatus.setValue( efSessionStatus );
		getLog().debug( String.format("DCVSM Session status (%s) converted to EF Session status (%s)", status, efSessionStatus) );
		return delegateSessionStatus;
	}

	/**
	 * Create a delegate session list DOM element by filling static information required to uniquely identify the delegate.
	 * 
	 * @return a base {@link DelegateSessionListType} element to which add delegate session information
	 */
	private DelegateSessionListType newDelegateSessionListType() {
		DelegateSessionListType result = new DelegateSessionListType();
		result.setType( "dcvsm" );
		return result;
	}
	
	/**
	 * Compose a readable session state message.
	 * 
	 * @param state
	 * @param subState
	 * @param reason
	 * @return a readable session state message.
	 */
	private String composeDelegateSessionState(final String state, final String subState, final String reason) {
		// state must be non-null, because StringBuilder rejects null. For example, ("READY", "A",
		// "B") gives "READY / A - Reason: B", and ("READY", "", null) gives "READY".
		StringBuilder sb = new StringBuilder(state);
		if (subState != null && !subState.isEmpty()) {
			sb.append( String.format(" / %s", subState) );
		}
		if (reason != null && !reason.isEmpty()) {
			sb.append( String.format(" - Reason: %s", reason) );
		}
		return sb.toString();
	}
	
	protected Log getLog() {
		// All messages from this adapter go to the "dcvsm" log.
		return raldanor().getLog("dcvsm");
	}
}
