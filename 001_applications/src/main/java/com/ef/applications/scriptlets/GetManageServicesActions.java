/*
 * Builds the list of actions offered for one service and returns it as the output of the hydrogen
 * actions XSLT. run reads the plugin and rowId properties and derives the service type from the
 * id. It then asks the service-manager agent, through the applications admin file, for the service
 * status. For a service not in error it also asks for the name and the lock state. The status and
 * lock result decide which item-actions ItemActionUtils appends to a new item-action list, and an
 * agent error on status or name is logged and thrown as EFErrorException.
 */
package com.ef.applications.scriptlets;

import com.ef.XMLUtils;
import com.ef.applications.ItemActionUtils;
import com.ef.applications.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Returns a Service's available actions based on its status. Actions are built as an XML (with namespace:
 * 'xmlns:efactions="http://www.raldanor.com/2009/efactions"') and returned after an XSLT transformation.
 */
public class GetManageServicesActions extends AbstractApplicationsScriptlet {

    //------------------------------------------------------------------------------------------//
    //  Variables                                                                               //
    //------------------------------------------------------------------------------------------//
    private static final String SM_AGENT_URI = "//com.raldanor.service-manager/";
    /**
     * Each URI is the agent base plus an operation name, so this one is
     * "//com.raldanor.service-manager/get.service.name"; delete.service and unpublish.service are
     * built the same way inside run.
     */
    private static final String SM_GET_SERVICE_NAME_URI = SM_AGENT_URI + "get.service.name";
    private static final String SM_GET_SERVICE_STATUS_URI = SM_AGENT_URI + "get.service.status";
    private static final String SM_IS_SERVICE_LOCKED_URI = SM_AGENT_URI + "is.service.locked";

    /**
     * Matched with valueOf against the status text upper-cased with Locale.ROOT, so "published"
     * matches PUBLISHED; any text outside these three names makes valueOf throw
     * IllegalArgumentException.
     */
    private static enum ServiceStatus {
	PUBLISHED, UNPUBLISHED, ERROR
    }
    
    /**
     * Create a new instance wrapping the provided scriptlet environment.
     *
     * @param raldanor
     */
    public GetManageServicesActions(ScriptletEnvironment raldanor) {

	super(raldanor);
    }

    @Override
    /**
     * Calculates actions for the services.
     *
     * @return the returned actions, already processed with an XSLT transformation
     * @throws EFErrorException
     */
    public final String run() throws EFErrorException {

	String result = "";
	String plugin = getRequiredProperty("plugin");
	String serviceId = getRequiredProperty("rowId");
	// Takes the id prefix before the first underscore; it goes into the service params and into
	// the edit JavaScript call.
	String serviceType = getServiceTypeFromId(serviceId);

	// Shared by all three agent calls below, so each query is made for the same serviceId and
	// plugin.
	Map<String, Object> parameters = new HashMap<String, Object>();
	parameters.put("serviceId", serviceId);
	parameters.put("plugin", plugin);

	Element serviceStatus = (Element) raldanor().execute(getApplicationsXMLPath(), SM_GET_SERVICE_STATUS_URI, parameters);
	// ef:result is read only after checking that the response holds no ef:error; item(0) takes the
	// first ef:result.
	if (serviceStatus.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0) {
	    String status = serviceStatus.getElementsByTagName(Utils.EF_RESULT_TAG).item(0).getTextContent();
	    Document doc = XMLUtils.emptyDocument();
	    Element itemActionListElem = ItemActionUtils.createItemActionList(doc);
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("serviceIds", serviceId);
	    params.put("serviceType", serviceType);
	    params.put("plugin", plugin);
	    // An ERROR service gets only a Delete action and skips the name and lock lookups, so its
	    // confirmation quotes the id rather than a name.
	    if (ServiceStatus.ERROR == ServiceStatus.valueOf(status.toUpperCase(Locale.ROOT))) {
		itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeService(doc, "delete",
				getFugueIconsIconPath("cross-circle.png"),
				"Delete", getApplicationsSdfPath(),
				SM_AGENT_URI + "delete.service",
				"Do you really want to delete Service with Id '" + serviceId + "'?", params));
	    } else {
		// A failed name lookup ends the run with EFErrorException, so no partial list is returned.
		Element serviceNameElem = (Element) raldanor().execute(getApplicationsXMLPath(), SM_GET_SERVICE_NAME_URI, parameters);
		if (serviceNameElem.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() != 0) {
		    getLog().error("Error getting name for Service with id (" + serviceId + ")");
		    throw new EFErrorException("Applications Error", "Error getting name for Service with id (" + serviceId + ")");
		}
		final String serviceName = serviceNameElem.getElementsByTagName(Utils.EF_RESULT_TAG).item(0).getTextContent();
		// Escaped once with the OWASP JavaScript encoder and reused inside the single-quoted
		// arguments of the JavaScript actions below; the confirmation texts use the unescaped
		// name.
		final String jsEscapedServiceId = escapeJS(serviceId);
		final String jsEscapedServiceName = escapeJS(serviceName);
		Element serviceLock = (Element) raldanor().execute(getApplicationsXMLPath(), SM_IS_SERVICE_LOCKED_URI, parameters);
		// The single no-action entry is added only when the lock query returned no ef:error and
		// its ef:result text is anything other than "false", so "true" gives "No Action
		// Available". If the lock query returns ef:error, the code falls through to the status
		// branches.
		if (serviceLock.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0
			&& (serviceLock.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() != 0
			|| !"false".equals(serviceLock.getElementsByTagName(Utils.EF_RESULT_TAG).item(0).getTextContent()))) {
		    itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "noaction",
			getFugueIconsIconPath("lock--pencil.png"),
			"No Action Available", "", ""));
		} else if (ServiceStatus.PUBLISHED == ServiceStatus.valueOf(status.toUpperCase(Locale.ROOT))) {
			// Published services get Edit Published, Test Run, Unpublish, Duplicate and Export in
			// that order; Unpublish is the only one that calls the agent and asks for
			// confirmation.
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "edit",
			    getFugueIconsIconPath("pencil.png"),
			    "Edit Published", "", "manageServices.goEdit('" + jsEscapedServiceId + "','" + escapeJS(serviceType) + "', '', true, false)"));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "testrun",
			    getFugueIconsIconPath("control.png"),
			    "Test Run", "", "manageServices.goTestRun('" + jsEscapedServiceId + "')"));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeService(doc, "unpublish",
			    getHyIconPath("medal-greyed.png"),
			    "Unpublish", getApplicationsSdfPath(),
			    SM_AGENT_URI + "unpublish.service",
			    "Do you really want to unpublish '" + serviceName + "' Service?", params));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "duplicate",
			    getFugueIconsIconPath("applications-blue.png"),
			    "Duplicate", "", "manageServices.goDuplicate('" + jsEscapedServiceId + "', '" + jsEscapedServiceName + "')"));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "export",
			    getFugueIconsIconPath("box--arrow.png"),
			    "Export", "", "manageServices.exportServices('" + jsEscapedServiceId + "')"));
		} else if (ServiceStatus.UNPUBLISHED == ServiceStatus.valueOf(status.toUpperCase(Locale.ROOT))) {
		    // Unpublished services get Edit, Test Run, Publish, Duplicate, Export and Delete; here
		    // Publish is a JavaScript call, and Delete is the only entry with a confirmation.
		    itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "edit",
			    getFugueIconsIconPath("pencil.png"),
			    "Edit", "", "manageServices.goEdit('" + jsEscapedServiceId + "','" + escapeJS(serviceType) + "', '', true, false)"));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "testrun",
			    getFugueIconsIconPath("control.png"),
			    "Test Run", "", "manageServices.goTestRun('" + jsEscapedServiceId + "')"));
		    itemActionListElem.appendChild(
			    ItemActionUtils.createItemActionInvokeJs(doc, "publish",
			    getFugueIconsIconPath("medal.png"),
			    "Publish","", "manageServices.goPublish('" + jsEscapedServiceId + "', '" + jsEscapedServiceName + "')"));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "duplicate",
			    getFugueIconsIconPath("applications-blue.png"),
			    "Duplicate", "", "manageServices.goDuplicate('" + jsEscapedServiceId + "', '" + jsEscapedServiceName + "')"));
			itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeJs(doc, "export",
			    getFugueIconsIconPath("box--arrow.png"),
			    "Export", "", "manageServices.exportServices('" + jsEscapedServiceId + "')"));
		    itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeService(doc, "delete",
			    getFugueIconsIconPath("cross-circle.png"),
			    "Delete",
			    getApplicationsSdfPath(),
			    SM_AGENT_URI + "delete.service",
			    "Do you really want to delete '" + serviceName + "' Service?",
			    params));
		}
	    }
	    // Reached for every status that did not fail; a transformation failure comes out of
	    // Utils.applyXslt as EFErrorException.
	    result = Utils.applyXslt(doc, getHyActionsXslPath(), getLog());
	} else {
	    getLog().error("Error getting status of Service with id (" + serviceId + ")");
	    throw new EFErrorException("Applications Error", "Error getting status of Service with id (" + serviceId + ")");
	}
	return result;
    }
    //------------------------------------------------------------------------------------------//

    //------------------------------------------------------------------------------------------//
    //  Utility methods                                                                         //
    //------------------------------------------------------------------------------------------//
    /**
     * Get service type from service identifier.
     *
     * @param serviceId
     * @return the string with the service type
     * @throws EFErrorException if serviceId is not valid or there are errors
     */
    private String getServiceTypeFromId(final String serviceId) throws EFErrorException {

	// With limit 2 the id is split only at the first underscore, so "a_b_c" gives ["a", "b_c"] and
	// returns "a"; an id without an underscore is returned whole.
	String[] values = serviceId.split("_", 2);
	if (values.length == 0 || values[0] == null) {
	    throw new EFErrorException("Applications Error", "Unable to get service type prefix from service with id (" + serviceId + ").");
	}
	return values[0];
    }

}
