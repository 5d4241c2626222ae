package com.raldanor.common.license;

import com.raldanor.common.utils.xml.XMLUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.TreeSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Verifies the SHA256withRSA signatures of licences and signed documents with the vendor's public key, the
 * resource license-verification.key (X.509 DER) beside this class. No key is shipped with this project, so no
 * signature can be verified and every validation fails.
 */
public class LicenseValidator {

    private static final PublicKey PUBLIC_KEY = loadKey();

    private static PublicKey loadKey() {
        try (InputStream in = LicenseValidator.class.getResourceAsStream("license-verification.key")) {
            return in == null ? null : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        } catch (Exception e) {
            return null;
        }
    }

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
        if (PUBLIC_KEY == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(PUBLIC_KEY);
            verifier.update(content);
            return verifier.verify(Base64.getMimeDecoder().decode(signature.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    private static String noKey() {
        return PUBLIC_KEY == null ? ": no verification key is installed" : "";
    }
}
