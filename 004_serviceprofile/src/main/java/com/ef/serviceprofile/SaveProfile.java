package com.ef.serviceprofile;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.serviceprofile.utils.UrlEncodedQueryString;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SaveProfile
	extends AbstractServiceProfileScriptlet {

	/**
	 * the profile name
	 */
	private final String profileName;

	/**
	 * the service options
	 */
	private final UrlEncodedQueryString serviceOptions;

	/**
	 * Creates a new instance of the scriptlet.
	 * @param raldanor The init arguments
	 */
	public SaveProfile(final ScriptletEnvironment raldanor) {
		super(raldanor);
		profileName = getProperty("profileName");
		String serviceOptionsStr = getProperty("serviceOptions");
		serviceOptions = UrlEncodedQueryString.parse(serviceOptionsStr);
	}

	@Override
	protected void checkOptions() {
		super.checkOptions();

		// check that the profile name has been specified
		if ( EfUtils.isVoid(profileName) ) {
			emitError(new ServiceProfileError("The profile name has not been specified"));
		}

	}

	/**
	 * The id is the MD5 hex digest of "//agent/service: name", so the file name never contains the
	 * profile name. The same name on the same service always maps to the same file.
	 */
	private String getProfileId() {
		return DigestUtils.md5Hex("//" + agentId + "/" + serviceId + ": " + profileName);
	}

	private File getProfileFile() {
		final String profilesDir = getProfilesDir();
		final Path path = Paths.get(profilesDir, agentId, serviceId, getUser(), getProfileId() + ".xml");
		return path.toFile();
	}

	private void saveProfile(final Node node, final File profileFile) {
		try {
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// mkdirs returns false when the directory already exists, so the warning is logged
			// only if it is still not a directory. A failed creation then surfaces as a transform
			// error.
			if ( ! profileFile.getParentFile().mkdirs() && ! profileFile.getParentFile().isDirectory() ) {
				getLog().warn("Cannot create directory ("+profileFile.getParentFile()+").");
			}
			Source input = new DOMSource(node);
			Result output = new StreamResult(profileFile);
			transformer.transform(input,  output);
		}
		catch ( final Exception e ) {
			getLog().error("Error saving profile ("+profileName+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+").", e);
			emitError(new ServiceProfileError("An error occurred saving the profile."));
		}

	}



	@Override
	protected final Element runReal() {

		final File profileFile = getProfileFile();

		getLog().debug("Saving profile ("+profileName+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+") to file ("+profileFile+").");

		// An existing file means the name is already taken for this user and service. emitError
		// exits, so the file is never overwritten.
		if ( profileFile.exists() ) {
			getLog().debug("Profile file("+profileFile+") already exists");
			emitError(new ServiceProfileError("A service profile named '"+profileName+"' already exists. Please, choose another name."));
		}


		final String profileId = getProfileId();

		final Document doc = XMLUtils.emptyDocument();
		Element serviceProfile = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service-profile");
		serviceProfile.setAttribute("id", profileId);
		serviceProfile.setAttribute("agent", agentId);
		serviceProfile.setAttribute("service", serviceId);
		doc.appendChild(serviceProfile);

		Element el = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:name");
		el.setTextContent(profileName);
		serviceProfile.appendChild(el);

		Iterator<String> iter = serviceOptions.getNames();
		while ( iter.hasNext() ) {
			final String optionName = iter.next();
			// EF_REUSE_SPOOLER is never stored in a profile.
			if ( ! optionName.equals("EF_REUSE_SPOOLER") ) {
				List<String> optionValues = serviceOptions.getValues(optionName);
				// Each value of a multi-valued option is written as its own ef:option element with
				// the same id.
				for ( String v : optionValues ) {
					el = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
					el.setAttribute("id", optionName);
					el.setTextContent(v);
					serviceProfile.appendChild(el);
				}
			}
		}

		// The guard avoids building the string when debug logging is off.
		if ( getLog().isDebugEnabled() ) {
			getLog().debug("Profile XML: \n"+serviceProfile.toString());
		}

		saveProfile(serviceProfile, profileFile);

		return new EFSuccess("Profile saved").toElement();
	}
}
