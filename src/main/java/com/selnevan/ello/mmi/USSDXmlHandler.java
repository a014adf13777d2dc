package com.selnevan.ello.mmi;

import com.selnevan.ello.activation.dto.KinLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a USSD body (3GPP TS 24.390 ussd-data): the text of ussd-string becomes the
 * reply text and the text of error-code the error. Element names are taken from qName when the
 * parser is not namespace-aware, and any namespace prefix is ignored.
 */
public class USSDXmlHandler extends DefaultHandler {

	private static final String TAG = "SmartChat:USSDXmlHandler";

	private USSDResponse ussdResponse;

	private final StringBuilder text = new StringBuilder();

	public USSDResponse getUssdResponse() {
		return ussdResponse;
	}

	@Override
	public void startDocument() throws SAXException {
		ussdResponse = new USSDResponse();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String name = (localName != null && localName.length() > 0) ? localName : qName;
		name = name.substring(name.indexOf(':') + 1);
		if (name.equals("ussd-string")) {
			ussdResponse.setUssdInfo(text.toString());
			KinLog.d(TAG, "ussd-string : " + ussdResponse.getUssdInfo());
		} else if (name.equals("error-code")) {
			ussdResponse.setUssdError(text.toString().trim());
			KinLog.d(TAG, "error-code : " + ussdResponse.getUssdError());
		}
		text.setLength(0);
	}
}
