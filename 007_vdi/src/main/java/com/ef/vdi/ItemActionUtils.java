package com.ef.vdi;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilities for creating Item Action XML.
 *
 */
public final class ItemActionUtils {
    private static final String EFACTIONS_OPEN_TAG = "efactions:open";
    private static final String EFACTIONS_INVOKE_SERVICE_TAG = "efactions:invoke-service";
    private static final String EFACTIONS_INVOKE_JAVASCRIPT_TAG = "efactions:invoke-javascript";
    private static final String EFACTIONS_PARAM_TAG = "efactions:param";
    private static final String EF_ITEM_ACTION_LIST_TAG = "ef:item-action-list";
    private static final String EF_ITEM_ACTION_TAG = "ef:item-action";
    private static final String EF_NAME_TAG = "ef:name";

    /**
     * Each constant's lower-cased name becomes the attribute name on efactions:open, so HREF
     * writes "href" and URI writes "uri". Renaming a constant changes the emitted attribute.
     */
    public enum ItemActionOpenType {
        HREF,
        URI
    }

    /**
     * Creates an 'invoke-javascript' Item Action.
     *
     * @param doc Document element owner
     * @param actionId Item Action id
     * @param icon Item Action icon relative path
     * @param name Item Action display name
     * @param confirmation Confirmation message. Not set if null or empty.
     * @param javascript JavaScript code
     * @return Item Action XML
     * @throws EFErrorException
     */
    public static Element createItemActionInvokeJs(
            final Document doc,
            final String actionId,
            final String icon,
            final String name,
            final String confirmation,
            final String javascript) throws EFErrorException {
            // The ef:name child is added inside createItemAction, so the action-specific element
            // appended below always comes after the name.
            final Element itemActionElem = createItemAction(doc, actionId, icon, name);

            final Element invokeJsElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_INVOKE_JAVASCRIPT_TAG);

            // Callers pass "" to skip the attribute, because void messages are never written.
            addConfirmation(invokeJsElem, confirmation);

            // The script is stored as text content and is not escaped here. Callers must
            // JavaScript-escape any values they embed in it.
            invokeJsElem.setTextContent(javascript);
            itemActionElem.appendChild(invokeJsElem);

            return itemActionElem;
        }

    /**
     * Creates an 'invoke-service' Item Action.
     *
     * @param doc Document
     * @param actionId Item Action id
     * @param icon Item Action icon relative path
     * @param name Item Action display name
     * @param sdf Service Description File relative path
     * @param uri Service uri
     * @param confirmation Confirmation message. Not set if null or empty.
     * @param params Input parameters
     * @return Item Action XML
     * @throws EFErrorException
     */
    public static Element createItemActionInvokeService(
            final Document doc,
            final String actionId,
            final String icon,
            final String name,
            final String sdf,
            final String uri,
            final String confirmation,
            final Map<String, String> params) throws EFErrorException {

        final Element itemActionElem = createItemAction(doc, actionId, icon, name);
        final Element invokeServiceElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_INVOKE_SERVICE_TAG);

        // Void sdf or uri values produce no attribute at all rather than an empty one.
        addSdf(invokeServiceElem, sdf);
        addUri(invokeServiceElem, uri);
        addConfirmation(invokeServiceElem, confirmation);
        // params must not be null. An empty map adds no param children.
        addParams(doc, invokeServiceElem, params);

        itemActionElem.appendChild(invokeServiceElem);

        return itemActionElem;
    }

    /**
     * Creates an Item Action List element.
     *
     * @param doc Document
     * @return Item Action List XML
     */
    public static Element createItemActionList(final Document doc) {
        // The element becomes the document root, so call this once per Document. DOM allows only
        // one document element, and a second append throws.
        final Element itemActionListElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_ITEM_ACTION_LIST_TAG);
        doc.appendChild(itemActionListElem);
        // Both prefixes are declared explicitly on the root, including efactions, which only
        // descendants use.
        itemActionListElem.setAttribute("xmlns:ef", "http://www.raldanor.com/2000/RaldaNor");
        itemActionListElem.setAttribute("xmlns:efactions", "http://www.raldanor.com/2009/efactions");
        return itemActionListElem;
    }

    /**
     * Creates an 'open' Item Action.
     *
     * @param doc Document
     * @param actionId Item Action id
     * @param icon Item Action icon relative path
     * @param name Item Action display name
     * @param openType Open command type
     * @param openValue Open command value
     * @param confirmation Confirmation message. Not set if null or empty.
     * @param isBlank If true target will be set to blank
     * @param params Input parameters
     * @return Item Action XML
     * @throws EFErrorException
     */
    public static Element createItemActionOpen(
            final Document doc,
            final String actionId,
            final String icon,
            final String name,
            final ItemActionOpenType openType,
            final String openValue,
            final String confirmation,
            final boolean isBlank,
            final Map<String, String> params) throws EFErrorException {
        final Element itemActionElem = createItemAction(doc, actionId, icon, name);
        final Element openElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_OPEN_TAG);

        // A null openType throws here. For example, URI with "/x" yields uri="/x".
        openElem.setAttribute(openType.toString().toLowerCase(), openValue);
        // The target attribute is written only when isBlank is true. Otherwise it is omitted.
        addTarget(openElem, isBlank);
        addConfirmation(openElem, confirmation);
        addParams(doc, openElem, params);

        itemActionElem.appendChild(openElem);

        return itemActionElem;
    }

    private static void addConfirmation(final Element efactionsElem, final String confirmation) {
        if (!EfUtils.isVoid(confirmation)) {
            efactionsElem.setAttribute("confirmation", confirmation);
        }
    }

    /**
     * One efactions:param per entry, in the map's iteration order, which a HashMap leaves
     * unspecified.
     */
    private static void addParams(final Document doc, final Element efactionsElem, final Map<String, String> params) {
        for (final Map.Entry<String, String> paramEntry : params.entrySet()) {
            efactionsElem.appendChild(createParamElem(doc, paramEntry.getKey(), paramEntry.getValue()));
        }
    }

    private static void addSdf(final Element efactionsElem, final String sdf) {
        if (!EfUtils.isVoid(sdf)) {
            efactionsElem.setAttribute("sdf", sdf);
        }
    }

    private static void addTarget(final Element efactionsElem, final boolean isBlank) {
        if (isBlank) {
            efactionsElem.setAttribute("target", "_blank");
        }
    }

    private static void addUri(final Element efactionsElem, final String uri) {
        if (!EfUtils.isVoid(uri)) {
            efactionsElem.setAttribute("uri", uri);
        }
    }

    private static Element createItemAction(
            final Document doc,
            final String actionId,
            final String icon,
            final String name) throws EFErrorException {
        final Element itemActionElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_ITEM_ACTION_TAG);
        // id and icon are always written, even when null or empty, unlike the optional attributes
        // above.
        itemActionElem.setAttribute("id", actionId);
        itemActionElem.setAttribute("icon", icon);

        final Element nameElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_NAME_TAG);
        nameElem.setTextContent(name);
        itemActionElem.appendChild(nameElem);

        return itemActionElem;
    }

    /**
     * The key becomes the id attribute and the value becomes text content.
     */
    private static Element createParamElem(final Document doc, final String id, final String value) {
        final Element paramElem = doc.createElementNS("http://www.raldanor.com/2009/efactions", EFACTIONS_PARAM_TAG);
        paramElem.setAttribute("id", id);
        paramElem.setTextContent(value);
        return paramElem;
    }

    private ItemActionUtils() {
        // Static class (private constructor)
    }

}
