package com.ef.serviceprofile.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application/x-www-form-urlencoded query string ("a=1&b=x+y&a=2"), parsed into names in order of first
 * appearance, each with its values in order.
 */
public final class UrlEncodedQueryString {

	private final Map<String, List<String>> values = new LinkedHashMap<>();

	private UrlEncodedQueryString() {
	}

	/** Parses the text; null or empty text gives no names. A pair without '=' has an empty value. */
	public static UrlEncodedQueryString parse(final String query) {
		final UrlEncodedQueryString result = new UrlEncodedQueryString();
		if ( query != null ) {
			for ( final String pair : query.split("&") ) {
				if ( !pair.isEmpty() ) {
					final int eq = pair.indexOf('=');
					final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
					final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
					result.values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
				}
			}
		}
		return result;
	}

	private static String decode(final String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	public Iterator<String> getNames() {
		return values.keySet().iterator();
	}

	/** The values of the name, or an empty list. */
	public List<String> getValues(final String name) {
		return values.getOrDefault(name, new ArrayList<>());
	}
}
