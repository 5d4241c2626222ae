package com.ef.applications;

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
 * Static class that contains useful utility methods.
 */
public final class Utils {
    //------------------------------------------------------------------------------------------//
    //  Constants and enums                                                                     //
    //------------------------------------------------------------------------------------------//
    public static final String EF_RESULT_TAG = "ef:result";
    /**
     * Callers test an RaldaNor response for an ef:error element before reading its ef:result.
     */
    public static final String EF_ERROR_TAG = "ef:error";

    //------------------------------------------------------------------------------------------//
    //  Methods - behaviour                                                                     //
    //------------------------------------------------------------------------------------------//

    private Utils() { }

    /**
     * Applies the xsl to the given document.
     *
     * @param doc
     * @param xslFilePath
     * @param log
     * @return the transformation output
     * @throws EFErrorException
     */
    public static String applyXslt(Document doc, String xslFilePath, Log log) throws EFErrorException {

	// A new factory and compiled stylesheet are made on every call, so the XSL file is read from
	// disk each time.
	try {
	    TransformerFactory tFactory = TransformerFactory.newInstance();
	    Source xslt = new StreamSource(new File(xslFilePath));
	    Transformer transformer = tFactory.newTransformer(xslt);
	    DOMSource source = new DOMSource(doc);
	    Writer writer = new StringWriter();
	    transformer.transform(source, new StreamResult(writer));
	    String result = writer.toString();
	    return result;
	} catch (TransformerException e) {
	    log.error("Error applying (" + xslFilePath + ") xslt.", e);
	    throw new EFErrorException("Applications Error", "Internal error. Please contact your RaldaNor administrator.");
	}

    }

}
