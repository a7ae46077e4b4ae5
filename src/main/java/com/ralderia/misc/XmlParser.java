/*
 * Reads an XML string and collects the text of each child element of an attributes element into a
 * map keyed by the child's local name. A name that occurs once maps to a String; repeated names
 * map to a List of their texts in document order. A new handler is created per call, so parses
 * share no state. Any parse failure, including a null input, is logged and returns an empty map.
 */
package com.ralderia.misc;

import com.ralderia.app.util.LogUtil;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser {
	public static Map<String, Object> parse(String xmlStr) {
		Map<String, Object> result = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localName, which the handler matches on;
		// prefixed elements such as ns:attributes still match.
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		try {
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// 不解析外部实体；解析器不支持这些设置时照常解析
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			AttributesHandler gah = new AttributesHandler();
			xmlReader.setContentHandler(gah);
			xmlReader.parse(new InputSource(new StringReader(xmlStr)));
			result = gah.getAttributes();
		} catch (Exception e) {
			LogUtil.log("Exception","报错啦1！！！"+e.getMessage());
			// Collections.emptyMap is immutable, so callers must not add to the map returned after
			// a failure.
			result = Collections.emptyMap();
		}
		return result;
	}
	
	private static class AttributesHandler extends DefaultHandler {
		private Map<String, Object> attributesMap;
		private boolean inAttributes;
		private String currentName;
		private StringBuilder textBuffer;
		
		@Override
		public void startDocument() throws SAXException {
			attributesMap = new HashMap<String, Object>();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Entering attributes only sets the flag. Each later element inside it starts a new
			// text buffer under its own local name.
			if ("attributes".equals(localName)) {
				inAttributes = true;
			} else if (inAttributes) {
				textBuffer = new StringBuilder();
				currentName = localName;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is gathered only after a child of attributes has started. currentName is null
			// both before that and after attributes ends, so text outside the block is ignored.
			if (currentName != null) {
				textBuffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("attributes".equals(localName)) {
				inAttributes = false;
				currentName = null;
			} else if (inAttributes) {
				// Example: a child a with text 1, then another a with text 2, then b with text x
				// gives a=[1, 2] and b="x". The first value is stored as a String and is turned
				// into a list when the second one arrives.
				Object value = attributesMap.get(currentName);
				if (value == null) {
					attributesMap.put(currentName, textBuffer.toString());
				} else {
					List<String> list;
					if (value instanceof List<?>) {
						list = (List<String>) value;
					} else {
						list = new LinkedList<String>();
						list.add((String) value);
						attributesMap.put(currentName, list);
					}
					list.add(textBuffer.toString());
				}
			}
		}

		Map<String, Object> getAttributes() {
			return attributesMap;
		}
	}
}
