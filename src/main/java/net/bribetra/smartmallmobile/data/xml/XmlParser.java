/*
 * Parses XML text with a new DOM builder on each call and wraps the resulting document. Parse
 * errors and null text are logged and give null.
 */
package net.bribetra.smartmallmobile.data.xml;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlParser {

	public static final String TAG = "XmlParser";

	private static XmlParser mInstance = null;

	private XmlParser() {
	}

	public static synchronized XmlParser getInstance() {
		if (mInstance == null) {
			mInstance = new XmlParser();
		}
		return mInstance;
	}

	/**
	 * Returns the document node, so get(rootName) gives a list holding the root element. Null
	 * when the text is not well-formed XML.
	 */
	public XmlElement readXmlByString(String xml) {
		try {
			// The default factory is not namespace-aware, so the names XmlElement compares include
			// any prefix, as in "x:section".
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			return new XmlElement(doc);
		} catch (Exception e) {
			Log.e(TAG, "parse xml failed", e);
			return null;
		}
	}
}
