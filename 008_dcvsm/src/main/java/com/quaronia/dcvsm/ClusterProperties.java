/*
 * Reads per-cluster connection settings from a Properties set, which is either given directly or
 * loaded from a file whose POSIX permissions are checked first. Each getter builds its key from
 * the cluster id through a SMClientConfig helper, so one set can hold entries for several
 * clusters. Only the session manager endpoint is mandatory: the other getters return null when
 * their key is absent.
 */
package com.quaronia.dcvsm;

import com.quaronia.dcvsm.client.SMClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;
import java.util.Set;

public class ClusterProperties {
	final String clusterId;
	final Properties clustersProperties; 
	
	public ClusterProperties(Properties clustersProperties, String clusterId) {
		this.clustersProperties = clustersProperties;
		this.clusterId = clusterId;
	}


	/**
	 * Delegates to the other constructor with an empty Properties and then fills it. The
	 * permission check runs before the file is opened, so a file open to group or others is
	 * rejected without being read. Read failures are reported with the absolute path and the cause
	 * message.
	 */
	public ClusterProperties(File clustersPropsFile, String clusterId) throws DCVSMException {
		this(new Properties(), clusterId);
		
		checkClustersPropsFile(clustersPropsFile);
		
		try (FileInputStream in = new FileInputStream(clustersPropsFile)) {
			clustersProperties.load(in);
		} catch (IOException e) {
			throw new DCVSMException(
					String.format("Unable to read DCV Session Manager properties file (%s). %s", 
							clustersPropsFile.getAbsolutePath(), e.getMessage()));
		}
	}
	
	public String getAuthId() {
		return clustersProperties.getProperty(SMClientConfig.GetAuthIdString(clusterId));
	}
	
	public String getAuthEndpoint() {
		return clustersProperties.getProperty(SMClientConfig.GetAuthEndpointString(clusterId));
	}

	public String getAuthPsw() {
		return clustersProperties.getProperty(SMClientConfig.GetAuthPasswordString(clusterId));
	}
	
	public String getSessionManagerEndpoint() throws DCVSMException {
		String sessionManagerEndpoint = clustersProperties.getProperty(SMClientConfig.GetSessionManagerEndpoint(clusterId));
		
		if (sessionManagerEndpoint == null) {
			throw new DCVSMException(String.format("Missing property (%s) in DCV Session Manager properties.",
					SMClientConfig.GetSessionManagerEndpoint(clusterId)));
		}
		
		if (sessionManagerEndpoint.endsWith("/")) {
			sessionManagerEndpoint = sessionManagerEndpoint.substring(0, sessionManagerEndpoint.length() - 1);
		}
		
		return sessionManagerEndpoint;
	}
	
	public String getNoStrictTLS() {
		return clustersProperties.getProperty(SMClientConfig.GetNoStrictTLSString(clusterId));
	}

	/**
	 * Any group or others bit, execute included, fails the check, so only owner bits may be set.
	 * An IOException, such as a missing file, becomes a DCVSMException.
	 * Files.getPosixFilePermissions throws UnsupportedOperationException on file systems without
	 * POSIX attributes, and that exception is not caught here.
	 */
	private void checkClustersPropsFile(File clustersPropsFile) throws DCVSMException {
		Set<PosixFilePermission> actualPerms;
		try {
			actualPerms = Files.getPosixFilePermissions(clustersPropsFile.toPath());
			
			if(actualPerms.contains(PosixFilePermission.GROUP_READ)
					|| actualPerms.contains(PosixFilePermission.GROUP_WRITE) 
					|| actualPerms.contains(PosixFilePermission.GROUP_EXECUTE)
					|| actualPerms.contains(PosixFilePermission.OTHERS_READ) 
					|| actualPerms.contains(PosixFilePermission.OTHERS_WRITE)
					|| actualPerms.contains(PosixFilePermission.OTHERS_EXECUTE) ) {
				throw new DCVSMException(
						String.format("Check permissions on (%s) file. It must not allow read/write/execute to group and others.", 
							clustersPropsFile.getAbsolutePath()));
			}
			
		} catch (IOException e) {
			throw new DCVSMException(
					String.format("Check (%s) file is available and readable. %s", 
						clustersPropsFile.getAbsolutePath(), e.getMessage()));
		}
		
	}
}
