package com.raldanor.common.license;

import com.raldanor.common.utils.xml.XMLUtils;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Verifies the signatures of licences and signed documents. The vendor's verification key is not part of this
 * project and none is loaded from anywhere, so no signature can be verified and every validation fails.
 */
public class LicenseValidator {

    /** Signed text of a licence: its properties but the signature, sorted, one key=value a line. */
    public void validate(License license) throws LicenseValidationException {
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(license.props.stringPropertyNames())) {
            if (!"signature".equals(key)) {
                text.append(key).append('=').append(license.props.getProperty(key)).append('\n');
            }
        }
        if (!verify(text.toString().getBytes(StandardCharsets.UTF_8), license.props.getProperty("signature"))) {
            throw new LicenseValidationException("The signature of license (" + license.id() + ") cannot be verified" + noKey());
        }
    }

    /** Signed text of a document: the document without its ef:signature element, serialised. */
    public void validate(Document document) throws DocumentValidationException {
        OEMSignature signature = LicenseUtil.getOEMSignature(document);
        if (signature == null) {
            throw new DocumentValidationException("Document is not signed");
        }
        byte[] content;
        try {
            Document copy = (Document) document.cloneNode(true);
            XMLUtils.removeNode(LicenseUtil.signatureElement(copy));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(copy), new StreamResult(writer));
            content = writer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DocumentValidationException("Document cannot be read for validation", e);
        }
        if (!verify(content, signature.value)) {
            throw new DocumentValidationException("The document signature cannot be verified" + noKey());
        }
    }

    private static boolean verify(byte[] content, String signature) {
        return false;
    }

    private static String noKey() {
        return ": the vendor's verification key is not available";
    }
}
