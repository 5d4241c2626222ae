package com.ef.applications;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the DOM for an ef:item-action-list and its ef:item-action children. Every element is
 * created from the Document passed in, because a DOM node can only be appended inside the document
 * that created it.
 */
public final class ItemActionUtils {
    //------------------------------------------------------------------------------------------//
    //  Constants and enums                                                                     //
    //------------------------------------------------------------------------------------------//
    private static final String EFACTIONS_OPEN_TAG = "efactions:open";
    /**
     * Tags with the efactions: prefix go in the efactions namespace and tags with ef: go in the
     * RaldaNor namespace. These prefixes must match the ones declared on the list root in
     * createItemActionList.
     */
    private static final String EFACTIONS_INVOKE_SERVICE_TAG = "efactions:invoke-service";
    private static final String EFACTIONS_INVOKE_JAVASCRIPT_TAG = "efactions:invoke-javascript";
    private static final String EFACTIONS_PARAM_TAG = "efactions:param";
    private static final String EF_ITEM_ACTION_LIST_TAG = "ef:item-action-list";
    private static final String EF_ITEM_ACTION_TAG = "ef:item-action";
    private static final String EF_NAME_TAG = "ef:name";

    //------------------------------------------------------------------------------------------//
    //  Methods - behaviour                                                                     //
    //------------------------------------------------------------------------------------------//
    /**
     * Creates the item-action for a action with javascript to invoke.
     *
     * @param doc
     * @param actionId
     * @param icon
     * @param name
     * @param confirmation
     * @param javascript
     * @return the returned item-action element
     * @throws EFErrorException
     */
    public static Element createItemActionInvokeJs(Document doc, String actionId, String icon, String name, String confirmation, String javascript)
	    throws EFErrorException {

	// The action element is appended after ef:name, so each item-action holds ef:name followed by
	// exactly one efactions element.
	Element itemActionElem = createItemAction(doc, actionId, icon, name);
	Element invokeJsElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_INVOKE_JAVASCRIPT_TAG);
	addConfirmation(invokeJsElem, confirmation);
	// The script is stored as text content, so markup characters are escaped when the DOM is
	// serialized. An empty string gives an empty element.
	invokeJsElem.setTextContent(javascript);
	itemActionElem.appendChild(invokeJsElem);
	return itemActionElem;
    }

    /**
     * Creates the item-action for a service action.
     *
     * @param doc
     * @param actionId
     * @param icon
     * @param name
     * @param sdf
     * @param uri
     * @param confirmation           if it is not present, there is not confirmation step
     * @param params
     * @return the returned item-action element
     * @throws EFErrorException
     */
    public static Element createItemActionInvokeService(Document doc, String actionId, String icon, String name, String sdf, String uri, String confirmation, Map<String, String> params)
	    throws EFErrorException {

	Element itemActionElem = createItemAction(doc, actionId, icon, name);
	Element invokeServiceElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_INVOKE_SERVICE_TAG);
	// sdf and uri are written only when not void, so an empty value leaves the attribute out
	// entirely.
	addSdf(invokeServiceElem, sdf);
	addUri(invokeServiceElem, uri);
	addConfirmation(invokeServiceElem, confirmation);
	addParams(doc, invokeServiceElem, params);
	itemActionElem.appendChild(invokeServiceElem);
	return itemActionElem;
    }

    /**
     * Creates the item-action-list.<br>
     * This method creates item-action-list and sets all XML namespaces.
     *
     * @param doc
     * @return the item-action-list element
     */
    public static Element createItemActionList(Document doc) {

	// Call this once per document. It appends the list as the document root, and a DOM Document
	// accepts only one root element.
	Element itemActionListElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_ITEM_ACTION_LIST_TAG);
	doc.appendChild(itemActionListElem);
	// Both prefixes are declared on the root so that descendant ef: and efactions: elements
	// serialize with matching declarations.
	itemActionListElem.setAttribute("xmlns:ef", "http://www.raldanor.com/2000/RaldaNor");
	itemActionListElem.setAttribute("xmlns:efactions", "http://www.raldanor.com/2009/efactions");
	return itemActionListElem;
    }

    /**
     * Creates the item-action for a generic action to open a URI/URL.
     *
     * @param doc
     * @param actionId
     * @param icon
     * @param name
     * @param openType
     * @param openValue
     * @param confirmation           if it is not present, there is not confirmation step
     * @param isBlank                if false a normal href is created, if true a new tab is opened, 'target="_blank"'
     * @param params
     * @return the returned item-action element
     * @throws EFErrorException
     */
    public static Element createItemActionOpen(Document doc, String actionId, String icon, String name, ItemActionOpenType openType, String openValue, String confirmation, boolean isBlank, Map<String, String> params)
	    throws EFErrorException {

	Element itemActionElem = createItemAction(doc, actionId, icon, name);
	Element openElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_OPEN_TAG);
	// The attribute name comes from the enum constant. For example, HREF with "x" writes href="x"
	// and URI with "x" writes uri="x".
	openElem.setAttribute(openType.toString().toLowerCase(), openValue);
	// When isBlank is false, no target attribute is written.
	addTarget(openElem, isBlank);
	addConfirmation(openElem, confirmation);
	addParams(doc, openElem, params);
	itemActionElem.appendChild(openElem);
	return itemActionElem;
    }

    /**
     * Adds an action confirmation.
     *
     * @param efactionsElem
     * @param confirmation
     */
    private static void addConfirmation(final Element efactionsElem, final String confirmation) {

	// A void confirmation leaves the attribute out, which is how a caller asks for no confirmation
	// step.
	if (!EfUtils.isVoid(confirmation)) {
	    efactionsElem.setAttribute("confirmation", confirmation);
	}

    }

    /**
     * Adds action params.
     *
     * @param doc
     * @param efactionsElem
     * @param params
     */
    private static void addParams(Document doc, Element efactionsElem, Map<String, String> params) {

	// params must not be null; pass an empty map when there are no params. One efactions:param is
	// written per entry, in the map's iteration order, and that order is unspecified for a
	// HashMap.
	for (Map.Entry<String, String> paramEntry : params.entrySet()) {
	    efactionsElem.appendChild(createParamElem(doc, paramEntry.getKey(), paramEntry.getValue()));
	}

    }

    /**
     * Adds action sdf.
     *
     * @param efactionsElem
     * @param sdf
     */
    private static void addSdf(final Element efactionsElem, final String sdf) {

	if (!EfUtils.isVoid(sdf)) {
	    efactionsElem.setAttribute("sdf", sdf);
	}

    }

    /**
     * Adds action target
     * @param efactionsElem
     * @param isBlank
     */
    private static void addTarget(final Element efactionsElem, final boolean isBlank) {

	if (isBlank) {
	    efactionsElem.setAttribute("target", "_blank");
	}

    }

    /**
     * Adds action uri.
     *
     * @param efactionsElem
     * @param uri
     */
    private static void addUri(final Element efactionsElem, final String uri) {

	if (!EfUtils.isVoid(uri)) {
	    efactionsElem.setAttribute("uri", uri);
	}
    }

    /**
     * Creates a item-action element.<br>
     * This method is private: item-actions can only be created with a public method
     *
     * @param doc
     * @param actionId
     * @param icon
     * @param name
     * @return the returned item-action element
     * @throws EFErrorException
     */
    private static Element createItemAction(Document doc, String actionId, String icon, String name)
	    throws EFErrorException {

	// id and icon are always set, even when empty, unlike the optional efactions attributes.
	Element itemActionElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_ITEM_ACTION_TAG);
	itemActionElem.setAttribute("id", actionId);
	itemActionElem.setAttribute("icon", icon);
	Element nameElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_NAME_TAG);
	nameElem.setTextContent(name);
	itemActionElem.appendChild(nameElem);
	return itemActionElem;
    }

    /**
     * Creates a param element for an efactions element (invoke-service or open).
     *
     * @param doc
     * @param id
     * @param value
     * @return the param element
     */
    private static Element createParamElem(Document doc, String id, String value) {

	Element paramElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_PARAM_TAG);
	// The entry key becomes the id attribute and the value becomes escaped text content.
	paramElem.setAttribute("id", id);
	paramElem.setTextContent(value);
	return paramElem;
    }

    /**
     * Forbids instantiation.
     */
    private ItemActionUtils() {

    }

    //------------------------------------------------------------------------------------------//
    //  Enums and interfaces                                                                    //
    //------------------------------------------------------------------------------------------//

    /**
     * Enum to use in {@code ItemActionUtils.createItemActionOpen()} to determine how to open target.
     */
    public enum ItemActionOpenType {
	/** Invoke 'href' method. */
	HREF,
	/** Invoke 'uri' method. */
	URI
    }

}
