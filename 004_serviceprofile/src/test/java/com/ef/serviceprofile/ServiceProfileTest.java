/*
 * Runs the service-profile scriptlets for the service grid/submit in a fresh EF_ROOT: save, list,
 * certify and delete. Each profile is a file named by the MD5 hex of "//grid/submit: NAME". It
 * sits in the owner's folder until certified and in the service folder after that.
 */
package com.ef.serviceprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The service-profile jobs, run as the launcher runs them: through the host stand-in of a fresh EF_ROOT. */
class ServiceProfileTest {

	/**
	 * Every call targets the same agent and service, so this pair goes before each call's own
	 * parameters.
	 */
	private static final String[] SERVICE = {"agentId=grid", "serviceId=submit"};

	@TempDir
	Path root;

	private Host host;
	private Path dir;

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(root.resolve("conf"));
		Files.writeString(root.resolve("conf/ef.conf"), "EF_ADMIN_USERS=admin\n");
		Files.copy(Path.of("stubs/ef-root/conf/services.registry"), root.resolve("conf/services.registry"));
		host = new Host(root);
		// Folder of the service's profiles; a user's own profiles are in a subfolder named after
		// the user.
		dir = root.resolve("var/repository/.serviceprofiles/grid/submit");
	}

	private Element run(final String user, final String scriptlet, final String... params) throws Exception {
		final List<String> call = new ArrayList<>(List.of("com.ef.serviceprofile." + scriptlet));
		call.addAll(Arrays.asList(SERVICE));
		call.addAll(Arrays.asList(params));
		final Host.Call c = new Host.Call(call);
		return (Element) host.run(host.environment(user, c.parameters), c);
	}

	private static String id(final String name) {
		// Computes the id the scriptlets give a profile, so tests can find its file and pass it as
		// profileIds.
		return DigestUtils.md5Hex("//grid/submit: " + name);
	}

	@Test
	void saveWritesTheProfileOfTheUser() throws Exception {
		// serviceOptions is a URL-encoded query: %40 decodes to @ and + to a space. A repeated
		// name keeps both values in order, and EF_REUSE_SPOOLER is left out of the saved options.
		final Element result = run("alice", "SaveProfile", "profileName=small",
				"serviceOptions=queue=short&mail=a%40b.c&mail=d+e&EF_REUSE_SPOOLER=true");
		assertEquals("ef:success", result.getTagName());
		final String xml = Files.readString(dir.resolve("alice/" + id("small") + ".xml"));
		assertTrue(xml.contains("<ef:name>small</ef:name>"), xml);
		assertTrue(xml.contains("<ef:option id=\"queue\">short</ef:option>"), xml);
		assertTrue(xml.contains("<ef:option id=\"mail\">a@b.c</ef:option>") && xml.contains("<ef:option id=\"mail\">d e</ef:option>"), xml);
		assertFalse(xml.contains("EF_REUSE_SPOOLER"), xml);
	}

	@Test
	void listShowsOwnThenCertifiedProfiles() throws Exception {
		run("alice", "SaveProfile", "profileName=mine", "serviceOptions=a=1");
		run("bob", "SaveProfile", "profileName=shared", "serviceOptions=a=2");
		run("bob", "SaveProfile", "profileName=private", "serviceOptions=a=3");
		// Only bob's "shared" profile is certified. Alice therefore sees her own profile first,
		// with no certified attribute, then the certified one; bob's private profile is not
		// listed.
		run("bob", "CertifyProfiles", "profileIds=" + id("shared"));
		final NodeList profiles = run("alice", "ListProfiles").getElementsByTagName("ef:service-profile");
		assertEquals(2, profiles.getLength());
		assertEquals(id("mine"), ((Element) profiles.item(0)).getAttribute("id"));
		assertEquals("", ((Element) profiles.item(0)).getAttribute("certified"));
		assertEquals(id("shared"), ((Element) profiles.item(1)).getAttribute("id"));
		assertEquals("true", ((Element) profiles.item(1)).getAttribute("certified"));
	}

	@Test
	void certifyMovesTheProfileToTheService() throws Exception {
		run("alice", "SaveProfile", "profileName=p", "serviceOptions=a=1");
		// Certifying moves the file from alice's folder to the service folder.
		final Element result = run("alice", "CertifyProfiles", "profileIds=" + id("p"));
		assertEquals("ef:success", result.getTagName());
		assertFalse(Files.exists(dir.resolve("alice/" + id("p") + ".xml")));
		assertTrue(Files.exists(dir.resolve(id("p") + ".xml")));
	}

	@Test
	void deleteServiceRemovesOwnProfilesAndCertifiedOnesOnlyForAdmins() throws Exception {
		run("alice", "SaveProfile", "profileName=own", "serviceOptions=a=1");
		run("alice", "SaveProfile", "profileName=certified", "serviceOptions=a=2");
		run("alice", "CertifyProfiles", "profileIds=" + id("certified"));
		final String uri = "//com.raldanor.serviceprofile/delete.profiles";
		// Deletion goes through the registered service rather than a scriptlet. Alice can delete
		// her own profile, and the admin can delete the certified one.
		Element result = host.execute("alice", uri, java.util.Map.of("agentId", "grid", "serviceId", "submit", "profileIds", id("own")));
		assertEquals(1, result.getElementsByTagName("ef:success").getLength());
		assertFalse(Files.exists(dir.resolve("alice/" + id("own") + ".xml")));
		result = host.execute("admin", uri, java.util.Map.of("agentId", "grid", "serviceId", "submit", "profileIds", id("certified")));
		assertEquals(1, result.getElementsByTagName("ef:success").getLength());
		assertFalse(Files.exists(dir.resolve(id("certified") + ".xml")));
	}

	/** emitError ends the process, so this one runs the launcher's main in a JVM of its own. */
	@Test
	void savingAnExistingNameFailsAndKeepsTheProfile() throws Exception {
		run("alice", "SaveProfile", "profileName=p", "serviceOptions=a=1");
		final Path file = dir.resolve("alice/" + id("p") + ".xml");
		final String before = Files.readString(file);
		// The child JVM runs the launcher with the same class path and with EF_ROOT set to the
		// test root. Exit code 1, the error text and the unchanged file together show that the
		// second save under the same name failed.
		final ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.raldanor.host.Portal", "run", "--user", "alice",
				"com.ef.serviceprofile.SaveProfile", SERVICE[0], SERVICE[1], "profileName=p", "serviceOptions=a=2");
		pb.environment().put("EF_ROOT", root.toString());
		final Process p = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		final String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(err.contains("A service profile named 'p' already exists."), err);
		assertEquals(before, Files.readString(file));
	}
}
