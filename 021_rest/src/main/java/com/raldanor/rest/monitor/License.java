package com.raldanor.rest.monitor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A licence in use (ef:license of the licence status: product, type, component, vendor, expiration, units per user,
 * ip, licensee; ef:units tokens used; ef:owner-list users holding them).
 */
public class License {

	public final String product;
	public final String type;
	public final String component;
	public final String vendor;
	public final String expiration;
	public final String unitsPerUser;
	public final String ip;
	public final String licensee;
	public final String units;
	public final List<String> owners = new ArrayList<>();

	License(Element license) {
		product = license.getAttribute("product");
		type = license.getAttribute("type");
		component = license.getAttribute("component");
		vendor = license.getAttribute("vendor");
		expiration = license.getAttribute("expiration");
		unitsPerUser = license.getAttribute("units-per-user");
		ip = license.getAttribute("ip");
		licensee = license.getAttribute("licensee");
		NodeList unitList = license.getElementsByTagNameNS(license.getNamespaceURI(), "units");
		units = unitList.getLength() == 0 ? null : unitList.item(0).getTextContent().trim();
		NodeList ownerList = license.getElementsByTagNameNS(license.getNamespaceURI(), "owner");
		for (int i = 0; i < ownerList.getLength(); i++) {
			owners.add(((Element) ownerList.item(i)).getAttribute("user"));
		}
	}

	/** The licences of the list; none for a null list. */
	public static List<License> asList(Element licenseList) {
		List<License> licenses = new ArrayList<>();
		for (Node n = licenseList == null ? null : licenseList.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "license".equals(n.getLocalName())) {
				licenses.add(new License((Element) n));
			}
		}
		return licenses;
	}
}
