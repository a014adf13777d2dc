package com.selnevan.ello.activation;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.mmi.USSDResponse;
import com.selnevan.ello.mmi.USSDXmlHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each call builds a new factory and parser, so no parser state carries between calls.
 */
public class XmlParser {
	private static final String TAG = "SmartChat:XmlParser";

	public static ConfigurationDetails parseConfigurationXml(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		KinLog.i(TAG, "Enter parseConfigurationXml");

		/* Get a SAXParser from the SAXParserFactory */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// ConfigurationXmlHandler matches on localName, which only a namespace-aware parser fills in.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Do not resolve external entities */
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// With both features off, entities declared as external are neither fetched nor expanded
		// during parsing.
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		/* Create a new ContentHandler and apply it to the XML-Reader */
		ConfigurationXmlHandler dataHandler = new ConfigurationXmlHandler();
		xr.setContentHandler(dataHandler);

		/* Parse the xml-data from the input stream. */
		xr.parse(new InputSource(is));

		// Returns whatever the handler collected. The input stream is left open for the caller to
		// close.
		return dataHandler.getConfigurationDetails();
	}

	public static USSDResponse parseUSSDResponseXml(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		KinLog.i(TAG, "Enter parseUSSDResponseXml");

		/* Get a SAXParser from the SAXParserFactory */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Do not resolve external entities */
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Same external-entity settings as for configuration XML.
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		/* Create a new ContentHandler and apply it to the XML-Reader */
		USSDXmlHandler dataHandler = new USSDXmlHandler();
		xr.setContentHandler(dataHandler);

		/* Parse the xml-data from the input stream. */
		xr.parse(new InputSource(is));

		// Parse errors propagate as SAXException or IOException rather than an empty response.
		return dataHandler.getUssdResponse();
	}

}
