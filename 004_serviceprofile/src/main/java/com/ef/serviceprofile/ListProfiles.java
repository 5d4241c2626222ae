/*
 * Builds an ef:service-profile-list document of the profile files found for one service. It reads
 * the current user's own directory first, then the service directory, whose profiles are tagged
 * certified="true". The root element of each readable file is copied into the list, so a profile
 * in both places appears twice, user copy first. A missing directory adds nothing, while a failed
 * walk ends the process through emitError.
 */
package com.ef.serviceprofile;

import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ListProfiles
	extends AbstractServiceProfileScriptlet {

	/**
	 * Creates a new instance of the scriptlet.
	 * @param raldanor The init arguments
	 */
	public ListProfiles(final ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	private void visitDirectory(final Path path, final Document listDoc, final Element list, final boolean certified)
	throws IOException {

		getLog().debug("Listing profiles in directory ("+path+") with certified ("+certified+")");

    	if ( Files.exists(path) ) {

			// Depth 1 visits only the directory's direct children. At that depth, subdirectories
			// such as the per-user directories inside the service directory are also passed to
			// visitFile, which is why regular files are filtered below.
			Files.walkFileTree(
					path,
					EnumSet.noneOf(FileVisitOption.class),
					1,
					new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
				    	    if ( attrs.isRegularFile() ) {
				    	    	getLog().debug("Loading profile file ("+file+")");
				    	        try {
				    	        	// Every regular file is parsed, whatever its extension. A file
				    	        	// that fails to parse is logged and skipped, so the rest of
				    	        	// the listing still goes through.
				    	        	final Document profileDoc = XMLUtils.parseAsDocument(file.toFile());
				    	        	final Element profileElement = profileDoc.getDocumentElement();
				    	        	// The parsed element belongs to another Document, so it must
				    	        	// be imported before it can be appended to the list. The
				    	        	// import is deep so the element keeps its children.
				    	        	final Element newProfileElement = (Element) listDoc.importNode(profileElement, true);
				    	        	if ( certified ) {
					    	        	newProfileElement.setAttribute("certified", "true");
				    	        	}
				    	        	list.appendChild(newProfileElement);
				    	        }
				    	        catch ( final Exception e ) {
				    	        	getLog().warn("Cannot read profile file ("+file+")", e);
				    	        }
				    	    }
				    	    else {
				    	    	getLog().debug("ignoring file ("+file+")");
				    	    }
	                        return FileVisitResult.CONTINUE;
	                    }
					});
    	}
    	else {
    		getLog().debug("Profiles directory ("+path+") does not exist");
    	}
	}


	@Override
	protected final Element runReal() {

		getLog().debug("Listing profiles of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+")");

		final Document doc = XMLUtils.emptyDocument();
		final Element serviceProfile = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service-profile-list");
		doc.appendChild(serviceProfile);

		final String profilesDir = getProfilesDir();

		try {
			Path path;

			path = Paths.get(profilesDir, agentId, serviceId, getUser());
			visitDirectory(path, doc, serviceProfile, false);

			path = Paths.get(profilesDir, agentId, serviceId);
			visitDirectory(path, doc, serviceProfile, true);
		}
		catch ( final IOException e ) {
			getLog().error("Cannot list profiles for service (//"+agentId+"/"+serviceId+").", e);
			emitError(new ServiceProfileError("Cannot list saved profiles"));
		}

		return serviceProfile;
	}
}
