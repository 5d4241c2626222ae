package com.ef.vdi;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * VDI Generic utils.
 *
 */
public final class Utils {
    /**
     * Scriptlets look these up with getElementsByTagName, which matches the qualified name. The
     * "ef" prefix must therefore match the service output exactly.
     */
    public static final String EF_RESULT_TAG = "ef:result";
    public static final String EF_ERROR_TAG = "ef:error";

    private Utils() {
        // Static class (private constructor)
    }

    /**
     * Apply simple xslt transformation
     *
     * @param doc Document to be transformed
     * @param xslFilePath Absolute path of xsl on file system
     * @param log Log
     * @return string representation of transformed document
     * @throws EFErrorException on {@link TransformerException}
     */
    public static String applyXslt(final Document doc, final String xslFilePath, final Log log) throws EFErrorException {
        try {
            // A new factory and compiled stylesheet are created on every call, so the XSL file is
            // read each time.
            final TransformerFactory tFactory = TransformerFactory.newInstance();
            final Source xslt = new StreamSource(new File(xslFilePath));
            final Transformer transformer = tFactory.newTransformer(xslt);
            final DOMSource source = new DOMSource(doc);
            final Writer writer = new StringWriter();
            transformer.transform(source, new StreamResult(writer));
            final String result = writer.toString();
            return result;
        } catch (final TransformerException e) {
            log.error("Error applying (" + xslFilePath + ") xslt.", e);
            throw new EFErrorException("Vdi Error", "Internal error. Please contact your RaldaNor administrator.");
        }
    }

}
