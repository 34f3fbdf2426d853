/*
 * Parses XML text into a dom4j Document, builds empty documents with a named root, and reads the
 * text of a root's direct child as String, Integer or Long. Parsing returns null and logs when
 * input is blank or fails to parse. The numeric getters go through getNodeStr, so a null document
 * or missing element gives null.
 */
package bap.plugins.weixin.util;

import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XMLUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtil.class);


	public static Document parseXml(String xml) {
		try {
			if (StringUtils.isNotBlank(xml)) {
				SAXReader reader = new SAXReader();
				// reject DOCTYPE declarations so external entities are never resolved
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				return reader.read(new StringReader(xml));
			}
		} catch (DocumentException e) {
			LOGGER.error("parse xml error ", e);
		} catch (SAXException e) {
			LOGGER.error("parse xml error ", e);
		}
		// Also reached for blank input, which is never handed to the reader.
		return null;
	}

	public static Document createXml(String root) {
		Document document = DocumentHelper.createDocument();
		document.addElement(root);
		return document;
	}

	public static String getNodeStr(String tagName, Document document) {
		if (document != null) {
			// Searches only direct children of the root and takes the first match, so deeper
			// elements are not found.
			Element element = document.getRootElement().element(tagName);
			return element == null ? null : element.getText();
		}
		return null;
	}

	public static Integer getNodeInt(String tagName, Document document) {
		String nodeStr = getNodeStr(tagName, document);
		// The text is not trimmed, so " 12" passes the blank check and then throws
		// NumberFormatException.
		return StringUtils.isBlank(nodeStr) ? null : Integer.valueOf(nodeStr);
	}

	public static Long getNodeLong(String tagName, Document document) {
		String nodeStr = getNodeStr(tagName, document);
		return StringUtils.isBlank(nodeStr) ? null : Long.valueOf(nodeStr);
	}
}
