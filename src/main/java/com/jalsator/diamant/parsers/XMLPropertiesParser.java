package com.jalsator.diamant.parsers;

import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class XMLPropertiesParser.
 */
public class XMLPropertiesParser {

	/**
	 * The configuration file.
	 */
	protected String filePath;

	/**
	 * The properties.
	 */
	protected Map<String, Object> properties = null;
	
	/** The logger. */
	protected GenericLogger logger;

	/**
	 * Instantiates a new xML properties parser.
	 *
	 * @param filePath
	 *            the file path
	 */
	public XMLPropertiesParser(String filePath) {
		this.filePath = filePath;
		// The logger is taken once at construction, so later logger changes in DialogManager are
		// not seen here.
		this.logger = DialogManager.getInstance().getLogger();
	}

	/**
	 * Parses the application configuration from the configuration file.
	 *
	 * @param rootName
	 *            the root name
	 * @return the map
	 */
	public Map<String, Object> parseConfiguration(String rootName) {
		// Reports every failure by logging it and returning null, never by throwing.
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Object value = null;
		factory = DocumentBuilderFactory.newInstance();
		// This setting only takes effect when parsing validates, which is not enabled here.
		// Whitespace text nodes therefore stay, and the ELEMENT_NODE checks below skip them.
		factory.setIgnoringElementContentWhitespace(true);

		// The field is replaced before parsing starts, so after a failed parse it holds an empty
		// or partial map even though null is returned.
		properties = new HashMap<String, Object>();
		// If the implementation does not support either feature, ParserConfigurationException is
		// thrown and null is returned.
		try {
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.logError("XMLPropertiesParser:> Error in configuration parsing: "+ DiaManTUtils.getStackTrace(e));
			return null;
		}

		File f = new File(filePath);

		Document doc;
		try {
			doc = builder.parse(f);
		} catch (SAXException e) {
			logger.logError("XMLPropertiesParser:> Wrong XML file structure: "+ DiaManTUtils.getStackTrace(e));
			return null;
		} catch (IOException e) {
			logger.logError("XMLPropertiesParser:> Could not read source file: "+ DiaManTUtils.getStackTrace(e));
			return null;
		}

		Element root = doc.getDocumentElement();
		try {

			// A null rootName accepts any document element.
			NodeList children = getRootChildren(rootName, root);
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				// Several Properties sections are merged into one map, and a later key overwrites
				// an earlier one.
				if (child.getNodeType() == Node.ELEMENT_NODE
						&& child.getNodeName().equals("Properties"))
					loadProperties(child);
			}
		} catch (Exception e) {
			// This also catches errors raised in loadProperties, such as a missing name/value
			// attribute or an unparsable number.
			logger.logError("XMLPropertiesParser:> Exception while parsing configuration: "+ DiaManTUtils.getStackTrace(e));
			return null;
		}

		return properties;
	}
	
	/**
	 * Gets the root children.
	 *
	 * @param rootName the root name
	 * @param root the root
	 * @return the root children
	 * @throws Exception the exception
	 */
	protected NodeList getRootChildren(String rootName, Node root) throws Exception {
		if (rootName != null && !root.getNodeName().equals(rootName))
			throw new Exception(rootName + " Root node not found");

		return root.getChildNodes();
	}
	
	/**
	 * Loads the properties.
	 *
	 * @param rootName the Properties node
	 * @throws Exception the exception
	 */
	protected void loadProperties(Node rootName) throws Exception {
		// Both "name" and "value" are mandatory. "type" is matched case-sensitively: "integer"
		// gives an Integer, "float" gives a Float, and anything else keeps the String. For
		// example, value="3.5" with type="integer" throws NumberFormatException.
		NodeList propertyList = rootName.getChildNodes();

		for (int j = 0; j < propertyList.getLength(); j++) {
			if (propertyList.item(j).getNodeType() == Node.ELEMENT_NODE
					&& propertyList.item(j).getNodeName().equals("Property")) {
				String key = propertyList.item(j).getAttributes()
						.getNamedItem("name").getNodeValue();
				String val = propertyList.item(j).getAttributes()
						.getNamedItem("value").getNodeValue();
				// 0: string, 1: integer, 2: float
				int type = 0;
				if (propertyList.item(j).getAttributes().getNamedItem("type") != null) {
					if (propertyList.item(j).getAttributes().getNamedItem("type").getNodeValue().equals("integer")) {
						type = 1;
					}
					if (propertyList.item(j).getAttributes().getNamedItem("type").getNodeValue().equals("float")) {
						type = 2;
					}
				}
				Object value;
				if (type == 1) {
					value = new Integer(val);
				} else if (type == 2) {
					value = new Float(val);
				} else {
					value = val;
				}
				properties.put(key, value);
			}
		}
	}
	
	/**
	 * Parses the configuration information provided in a stream to a DOM
	 * document, adding the line number to any element as an attribute.
	 * 
	 * @param stream
	 *            the source of the configuration information
	 * @param lineAttributeName
	 *            the name of the attribute to add to each element that holds
	 *            the line number information
	 * 
	 * @return the DOM document
	 * @throws IOException
	 *             in case there was a problem reading the configuration
	 *             information from the stream
	 * @throws SAXException
	 *             in case the configuration information was malformed and
	 *             could not be parsed to a DOM document
	 */
	protected Document buildDomFromStream(InputStream stream,
			String lineAttributeName) throws IOException, SAXException {

		// Builds the DOM by hand from SAX events so that each element can carry its line number as
		// an attribute. Only elements, attributes and text are copied, so comments and processing
		// instructions are dropped. Names are taken from qName as written.
		SAXParser parser;
		Document document;
		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// external entities are not resolved
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = saxFactory.newSAXParser();
			document = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Factory setup failures become unchecked, so callers only declare IOException and
			// SAXException.
			throw new RuntimeException("Can't create SAX parser / DOM builder.",
					e);
		}

		final Stack<Element> elements = new Stack<Element>();
		final StringBuilder text = new StringBuilder();

		DefaultHandler handler = new DefaultHandler() {

			private Locator locator;

			@Override
			public void setDocumentLocator(Locator locator) {
				// Save the locator, so that we can get line numbers later.
				this.locator = locator;
			}

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				flushText();
				Element element = document.createElement(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					element.setAttribute(attributes.getQName(i),
							attributes.getValue(i));
				}
				// Written after the source attributes, so a source attribute with the same name is
				// overwritten. This relies on the parser having supplied a Locator before the
				// first element.
				element.setAttribute(lineAttributeName,
						String.valueOf(locator.getLineNumber()));
				elements.push(element);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// Pending text is flushed before the pop so that it lands in the element being
				// closed, not in its parent.
				flushText();
				Element element = elements.pop();
				// An empty stack after the pop means this was the root element. Every other
				// element is attached to its parent when it closes. Text before it was already
				// flushed into the parent at its start, which keeps document order.
				if (elements.isEmpty()) {
					document.appendChild(element);
				} else {
					elements.peek().appendChild(element);
				}
			}

			@Override
			public void characters(char[] chars, int start, int length)
					throws SAXException {
				// The parser may split one run of text into several calls. Buffering joins them
				// into a single text node.
				text.append(chars, start, length);
			}

			private void flushText() {
				if (text.length() > 0) {
					elements.peek().appendChild(
							document.createTextNode(text.toString()));
					text.delete(0, text.length());
				}
			}
		};

		parser.parse(stream, handler);
		return document;
	}
}
