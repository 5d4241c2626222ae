package com.raldanor.common.utils.xml.handlers.sdftree;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * URLConnection implementation for use with the SDF tree.
 */
public class SdfTreeURLConnection extends URLConnection {
    private static final String EF_IGNORE = ".efignore";

    private static final String XINCLUDE_NS = "http://www.w3.org/2001/XInclude";

    public static final String SDFFOLDER_PROTOCOL = "sdftree";

    private static class FileComparator implements Comparator<File> {
        private static final Collator COLLATOR = Collator.getInstance();

        private final boolean directoryFirst;

        public FileComparator(Properties conf) {
            // Only a case-insensitive "true" keeps directories first. Any other value, such as
            // "yes", sorts files and directories together by name.
            this.directoryFirst = Boolean.valueOf(conf.getProperty("directoryFirst", "true"));
        }

        @Override
        public int compare(File o1, File o2) {
            if (directoryFirst) {
                if (o1.isDirectory() != o2.isDirectory()) {
                    // Directories sort before files. Names only decide the order within each
                    // group.
                    return o1.isDirectory() ? -1 : 1;
                }
            }
            // Names are compared with the default locale's collator, so the order can differ
            // between locales.
            return COLLATOR.compare(o1.getName(), o2.getName());
        }
    }

    /**
     * Constructor for SdfTreeURLConnection.
     *
     * @param url the specified URL
     */
    SdfTreeURLConnection(URL url) {
        super(url);
    }

    /**
     * Does nothing: the content is built when the input stream is requested.
     */
    @Override
    public void connect() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("NestedAssignment")
    public InputStream getInputStream() throws IOException {
        URL u = getURL();
        // The path is percent-decoded with the platform charset, so it must have been encoded with
        // that same charset.
        File directory = new File(URLDecoder.decode(u.getPath(), Charset.defaultCharset().name()));
        // Checks run in order: existence, then directory, then readability. Each failure reports
        // its own message.
        if (!directory.exists()) {
            throw new IOException(String.format("Unable to include (%s): it does not exists.", u.getFile()));
        }
        if (!directory.isDirectory()) {
            throw new IOException(String.format("Unable to include (%s): it is not a directory.", u.getFile()));
        }
        if (!directory.canRead()) {
            throw new IOException(String.format("Unable to include (%s): it is not a readable.", u.getFile()));
        }

        Properties properties = new Properties();
        // The .effolder file is optional. If it is missing or unreadable, every property below
        // falls back to its default.
        File descriptor = new File(directory, ".effolder");
        if (descriptor.exists() && descriptor.canRead() && descriptor.isFile()) {
            try (InputStream stream = new FileInputStream(descriptor)) {
                properties.load(stream);
            }
        }

        String name = properties.getProperty("name", directory.getName());
        // Without an explicit id, every read of the same directory produces a different random id.
        String id = properties.getProperty("id", defaultFolderName(directory));
        String hidden = properties.getProperty("hidden", "false");
        String cssClass = properties.getProperty("class");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // A factory that lacks this feature fails hard here instead of building a document
            // without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("DocumentBuilderFactory does not support this feature.", e);
        }
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        Document document = documentBuilder.newDocument();
        Element efFolder = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:folder");
        document.appendChild(efFolder);
        efFolder.setAttribute("id", id);
        efFolder.setAttribute("hidden", hidden);
        // A blank or whitespace-only class is left out rather than written as an empty attribute.
        if (cssClass != null && !cssClass.trim().isEmpty()) {
            efFolder.setAttribute("class", cssClass);
        }
        Element efNameElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:name");
        efNameElement.setTextContent(name);
        efFolder.appendChild(efNameElement);

        File efIgnore = new File(directory, EF_IGNORE);
        List<String> ignores = readPatterns(efIgnore);

        List<File> children = Arrays.asList(getChildren(directory, ignores));
        // Arrays.asList gives a fixed-size list backed by the array, which can still be sorted in
        // place.
        Collections.sort(children, new FileComparator(properties));

        for (File child : children) {
            if (child.isFile()) {
                // Files are included directly by file URL. Directories go back through the sdftree
                // protocol, so nested folders are expanded recursively, one connection per level.
                efFolder.appendChild(xinclude(document, "file://" + child.getAbsoluteFile().toURI().getRawPath(),
                        "Unable to load automatically included file"));
            } else {
                efFolder.appendChild(xinclude(document, SDFFOLDER_PROTOCOL + "://" + xmlSafe(child.getAbsolutePath()).replace("%2F", "/"),
                        "Unable to load automatically included folder"));
            }
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Source xmlSource = new DOMSource(document);
        Result outputTarget = new StreamResult(outputStream);
        try {
            // The default identity transformer serializes the whole DOM into memory before any
            // byte is returned.
            TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
        } catch (TransformerException | TransformerFactoryConfigurationError e) {
            System.err.println("Cannot transform generated sdftree Document");
            e.printStackTrace(System.err);
            throw new IOException("Cannot transform generated sdftree Document", e);
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Returns a new, randomized, safe id for an automatically generated folder, based on the directory name.
     *
     * @param directory the directory of the folder
     *
     * @return a new, randomized, safe id for the folder
     */
    private static String defaultFolderName(File directory) {
        int numBits = 64;
        // The 64-bit value ranges from 0 to 2^64-1 and is appended with no separator. For example,
        // "my dir" becomes "efautofolder_my+dir" followed by digits such as 8124400392651127003.
        return "efautofolder_" + xmlSafe(directory.getName()) + new BigInteger(numBits, new Random()).toString();
    }

    /**
     * Returns a String value which has been made safe for XML parsing and URL addressing. It uses {@code
     * java.net.URLEncoder.encode( String, String )}.
     *
     * @param unsafe The String to make safe
     *
     * @return a safe String
     */
    private static String xmlSafe(String unsafe) {
        try {
            // Letters, digits and ".-*_" pass through unchanged, a space becomes "+", and every
            // other byte of the platform-charset form becomes %XX.
            return URLEncoder.encode(unsafe, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create an xi:include element.
     *
     * @param document the XML Document for which to create the xi:include element
     * @param path the path of the resource to include
     * @param fallbackText the text for the fallback element
     *
     * @return the created xi:include element
     */
    private static Element xinclude(Document document, String path, String fallbackText) {
        Element xincludeElement = document.createElementNS(XINCLUDE_NS, "xi:include");
        xincludeElement.setAttribute("href", path);
        if (fallbackText != null) {
            Element fallbackElement = document.createElementNS(XINCLUDE_NS, "xi:fallback");
            // An XInclude processor emits this text when the href cannot be loaded.
            fallbackElement.setTextContent(fallbackText);
            xincludeElement.appendChild(fallbackElement);
        }
        return xincludeElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("NestedAssignment")
    public String getContentType() {
        // The type is the same for every URL because the content is always a generated ef:folder
        // document.
        return "text/xml";
    }

    /**
     * Get the readable, non hidden, non ignored XML files and directories contained in a directory.
     *
     * @param directory The abstract pathname of the directory.
     * @param ignores the ignore pattern list.
     *
     * @return the array of files, or {@code null} if the directory cannot be listed
     */
    private static File[] getChildren(File directory, final List<String> ignores) {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File xml) {
                if (xml.isFile()) {
                    // Only names ending in ".xml" are kept, and the match is case-sensitive.
                    // Directories are kept under any name. Hidden entries and entries that are
                    // neither files nor directories are dropped.
                    return xml.canRead() && !xml.isHidden() && xml.getName().endsWith(".xml") && !isIgnored(xml, ignores);
                } else if (xml.isDirectory()) {
                    return xml.canRead() && !xml.isHidden() && !isIgnored(xml, ignores);
                }
                return false;
            }
        };

        return directory.listFiles(fileFilter);
    }

    /**
     * Tells if a file is ignored or not.
     *
     * @param file the file to test.
     * @param patterns the list of ignore patterns.
     *
     * @return {@code true} if the file is ignored, {@code false} otherwise.
     */
    private static boolean isIgnored(File file, List<String> patterns) {
        for (String pattern : patterns) {
            // Each pattern is a Java regex that must match the whole name, so "foo.*" matches
            // "foo.xml". A glob such as "*.xml" is not a valid regex and throws
            // PatternSyntaxException.
            if (file.getName().matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads ignore patterns from a file.
     *
     * @param patternfile the pattern file to read.
     *
     * @return the list of patterns.
     *
     * @throws IOException if an I/O error occurs.
     */
    private static List<String> readPatterns(File patternfile) throws IOException {
        List<String> patterns = new ArrayList<>();
        // With no readable pattern file, the list is empty and nothing is ignored.
        if (patternfile.exists() && patternfile.isFile() && patternfile.canRead()) {
            try (BufferedReader patternReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(patternfile), Charset.defaultCharset()))) {
                for (String pattern = patternReader.readLine(); pattern != null; pattern = patternReader.readLine()) {
                    // Only empty lines are skipped. Whitespace-only lines are kept as patterns.
                    if (pattern.length() > 0) {
                        patterns.add(pattern);
                    }
                }
            } catch (IOException ioe) {
                String message = String.format("An error occurred while reading patterns from (%s).", patternfile);
                System.err.println(message);
                ioe.printStackTrace(System.err);
                throw new IOException(message, ioe);
            }
        }
        return patterns;
    }
}
