/*
 * Builds the row actions for one service in a service-management screen and returns them as text.
 * run reads the plugin and row id and asks the service-manager agent for the service status
 * through the VDI descriptor. If that succeeds, it builds an item-action-list DOM whose entries
 * depend on the status: only delete for ERROR; edit, test, unpublish, duplicate and export for
 * PUBLISHED; and for UNPUBLISHED either one placeholder or edit, test, publish, duplicate, export
 * and delete, chosen by a lock query. The finished DOM is turned into text by the hydrogen actions
 * XSL, and any agent error ends in an EFErrorException instead.
 */
package com.ef.vdi.scriptlets;

import com.ef.XMLUtils;
import com.ef.vdi.ItemActionUtils;
import com.ef.vdi.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gets textual actions for services in ManageServices GUI.
 *
 */
public class GetManageServicesActions extends AbstractVdiScriptlet {
    /**
     * Agent prefix shared by the three query URIs below and by the delete and unpublish service
     * URIs placed into actions.
     */
    private static final String SM_AGENT_URI = "//com.raldanor.service-manager/";

    private static final String SM_GET_SERVICE_NAME_URI = SM_AGENT_URI + "get.service.name";
    private static final String SM_GET_SERVICE_STATUS_URI = SM_AGENT_URI + "get.service.status";
    private static final String SM_IS_SERVICE_LOCKED_URI = SM_AGENT_URI + "is.service.locked";

    /**
     * run matches the agent's status text against these constants by upper-casing it with
     * Locale.ROOT before valueOf, so "published" maps to PUBLISHED whatever the default locale is,
     * and any other text makes valueOf throw IllegalArgumentException.
     */
    private enum ServiceStatus {
        PUBLISHED, UNPUBLISHED, ERROR
    }

    public GetManageServicesActions(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final String run() throws EFErrorException {

        // Every path either overwrites this with the XSLT output or throws, so the empty initial
        // value is never returned.
        String result = "";

        // Both properties are required: an empty or missing value is logged and raises
        // IllegalArgumentException before any agent call is made.
        final String plugin = getRequiredProperty("plugin");
        final String serviceId = getRequiredProperty("rowId");

        // Derived once and used twice: as the serviceType action parameter and as the second
        // argument of the goEdit JavaScript calls.
        final String serviceType = getServiceTypeFromId(serviceId);

        // The same map, holding the raw id and plugin, is passed to every agent query below
        // (status, name and lock).
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("serviceId", serviceId);
        parameters.put("plugin", plugin);

        // Get status
        final Element serviceStatus = (Element) raldanor().execute(getVdiXMLPath(), SM_GET_SERVICE_STATUS_URI, parameters);

        // The agent reports failure as an ef:error element inside the returned element, and only
        // its absence counts as success.
        if (serviceStatus.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0) {

            final String status = serviceStatus.getElementsByTagName(Utils.EF_RESULT_TAG).item(0).getTextContent();

            // Every action element is created from this document and appended to the list element,
            // which createItemActionList has already made the document root.
            final Document doc = XMLUtils.emptyDocument();
            final Element itemActionListElem = ItemActionUtils.createItemActionList(doc);

            // Sent as efactions:param children of the invoke-service actions (delete, unpublish),
            // and one map instance is reused for each of them. Because it is a HashMap, the order
            // of the param elements is not fixed.
            final Map<String, String> params = new HashMap<>();
            params.put("serviceIds", serviceId);
            params.put("serviceType", serviceType);
            params.put("plugin", plugin);

            // An ERROR status skips the name lookup, so the delete confirmation quotes the id
            // instead of a name, e.g. "Do you really want to delete Service with Id 'abc_1'?".
            if (ServiceStatus.ERROR == ServiceStatus.valueOf(status.toUpperCase(Locale.ROOT))) {
                itemActionListElem.appendChild(
                        ItemActionUtils.createItemActionInvokeService(
                                doc,
                                "delete",
                                getFugueIconsIconPath("cross-circle.png"),
                                "Delete",
                                getVdiSdfPath(),
                                SM_AGENT_URI + "delete.service",
                                "Do you really want to delete Service with Id '" + serviceId + "'?",
                                params));
            } else {
                // The name is fetched only for PUBLISHED and UNPUBLISHED services. It goes
                // unchanged into confirmation texts and JavaScript-encoded into script arguments.
                final Element serviceNameElem = (Element) raldanor().execute(getVdiXMLPath(), SM_GET_SERVICE_NAME_URI, parameters);

                if (serviceNameElem.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0) {
                    final String serviceName = serviceNameElem.getElementsByTagName(Utils.EF_RESULT_TAG).item(0).getTextContent();
                    // These values sit inside single-quoted JavaScript string literals, so they
                    // are passed through the OWASP JavaScript encoder, which escapes quotes and
                    // backslashes instead of letting them end the literal.
                    final String jsEscapedServiceName = escapeJS(serviceName);
                    final String jsEscapedServiceId = escapeJS(serviceId);

                    // Published services get edit, test, unpublish, duplicate and export, in that
                    // order, and no delete. Passing an empty confirmation leaves the confirmation
                    // attribute off those script actions.
                    if (ServiceStatus.PUBLISHED == ServiceStatus.valueOf(status.toUpperCase(Locale.ROOT))) {
                        itemActionListElem.appendChild(
                                ItemActionUtils.createItemActionInvokeJs(
                                        doc,
                                        "edit",
                                        getFugueIconsIconPath("pencil.png"),
                                        "Edit Published",
                                        "",
                                        "manageServices.goEdit('" + jsEscapedServiceId + "','" + escapeJS(serviceType) + "', '', true, false)"));

                        itemActionListElem.appendChild(
                                ItemActionUtils.createItemActionInvokeJs(
                                        doc,
                                        "test",
                                        getFugueIconsIconPath("control.png"),
                                        "Test Run",
                                        "",
                                        "manageServices.goTestRun('" + jsEscapedServiceId + "')"));

                        // Of the published actions, only unpublish is an invoke-service call,
                        // carrying the VDI sdf web path, the agent URI, a confirmation and params.
                        // The others only call manageServices functions in the page.
                        itemActionListElem.appendChild(
                                ItemActionUtils.createItemActionInvokeService(
                                        doc,
                                        "unpublish",
                                        getHyIconPath("medal-greyed.png"),
                                        "Unpublish",
                                        getVdiSdfPath(),
                                        SM_AGENT_URI + "unpublish.service",
                                        "Do you really want to unpublish '" + serviceName + "' Service?",
                                        params));

                        itemActionListElem.appendChild(
                                ItemActionUtils.createItemActionInvokeJs(
                                        doc,
                                        "duplicate",
                                        getFugueIconsIconPath("applications-blue.png"),
                                        "Duplicate",
                                        "",
                                        "manageServices.goDuplicate('" + jsEscapedServiceId + "', '" + jsEscapedServiceName + "')"));

                        itemActionListElem.appendChild(
                                ItemActionUtils.createItemActionInvokeJs(
                                        doc,
                                        "export",
                                        getFugueIconsIconPath("box--arrow.png"),
                                        "Export",
                                        "",
                                        "manageServices.exportServices('" + jsEscapedServiceId + "')"));
                    } else if (ServiceStatus.UNPUBLISHED == ServiceStatus.valueOf(status.toUpperCase(Locale.ROOT))) {
                        // The lock state is queried only for UNPUBLISHED services, with the same
                        // parameters as the status and name queries.
                        final Element serviceLock = (Element) raldanor().execute(getVdiXMLPath(), SM_IS_SERVICE_LOCKED_URI, parameters);

                        // Locked service: no actions available
                        if (!((serviceLock.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() != 0)
                                || (serviceLock.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0
                                && "false".equals(serviceLock.getElementsByTagName(Utils.EF_RESULT_TAG).item(0).getTextContent())))) {

                            // Reached only when the lock query has no ef:error and its first
                            // ef:result text is anything other than "false", e.g. "true". The
                            // placeholder has an empty script. If the lock query returns ef:error,
                            // or the result is "false", the else branch runs instead.
                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeJs(
                                    doc,
                                        "no-action",
                                        getFugueIconsIconPath("lock--pencil.png"),
                                        "No Action Available",
                                        "",
                                        ""));

                        } else {
                            // Edit reuses the same goEdit call as the published case, and only the
                            // label differs. Publish here is a script action, while delete below
                            // is an invoke-service call.
                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeJs(
                                            doc,
                                            "edit",
                                            getFugueIconsIconPath("pencil.png"),
                                            "Edit",
                                            "",
                                            "manageServices.goEdit('" + jsEscapedServiceId + "','" + escapeJS(serviceType) + "', '', true, false)"));

                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeJs(
                                            doc,
                                            "test",
                                            getFugueIconsIconPath("control.png"),
                                            "Test Run",
                                            "",
                                            "manageServices.goTestRun('" + jsEscapedServiceId + "')"));

                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeJs(
                                            doc,
                                            "publish",
                                            getFugueIconsIconPath("medal.png"),
                                            "Publish",
                                            "",
                                            "manageServices.goPublish('" + jsEscapedServiceId + "', '" + jsEscapedServiceName + "')"));

                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeJs(
                                            doc,
                                            "duplicate",
                                            getFugueIconsIconPath("applications-blue.png"),
                                            "Duplicate",
                                            "",
                                            "manageServices.goDuplicate('" + jsEscapedServiceId + "', '" + jsEscapedServiceName + "')"));

                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeJs(
                                            doc,
                                            "export",
                                            getFugueIconsIconPath("box--arrow.png"),
                                            "Export",
                                            "",
                                            "manageServices.exportServices('" + jsEscapedServiceId + "')"));

                            // This delete confirms with the service name, unlike the ERROR branch,
                            // which has only the id.
                            itemActionListElem.appendChild(
                                    ItemActionUtils.createItemActionInvokeService(
                                            doc,
                                            "delete",
                                            getFugueIconsIconPath("cross-circle.png"),
                                            "Delete",
                                            getVdiSdfPath(),
                                            SM_AGENT_URI + "delete.service",
                                            "Do you really want to delete '" + serviceName + "' Service?",
                                            params));
                        }
                    }
                } else {
                    // A failed name lookup ends the whole request with an exception, and no
                    // partial action list is returned.
                    getLog().error("Error getting name for Service with id (" + serviceId + ")");
                    throw new EFErrorException("Applications Error", "Error getting name for Service with id (" + serviceId + ")");
                }
            }

            // Turns the action-list DOM into the textual item actions the caller receives, using
            // the XSL under EF_ROOT. A transform failure surfaces as an EFErrorException from
            // Utils.applyXslt.
            result = Utils.applyXslt(doc, getHyActionsXslPath(), getLog());
        } else {
            getLog().error("Error getting status of Service with id (" + serviceId + ")");
            throw new EFErrorException("Applications Error",
                    "Error getting status of Service with id (" + serviceId + ")");
        }
        return result;
    }

    /**
     * Returns the part of the id before the first underscore: "abc_def_1" splits into "abc" and
     * "def_1" and yields "abc", while an id with no underscore, such as "abc", is returned whole.
     */
    private String getServiceTypeFromId(final String serviceId) throws EFErrorException {
        final String[] values = serviceId.split("_", 2);

        if (values.length != 0 && values[0] != null) {
            return values[0];
        } else {
            throw new EFErrorException("Applications Error",
                    "Unable to get service type prefix from service with id (" + serviceId + ").");
        }
    }
}
