/*
 * Holds a USSD reply as two independent string properties, the reply text and error text, with no
 * validation.
 */
package com.selnevan.ello.mmi;

public class USSDResponse {

	private String UssdInfo;
	private String UssdError;
	
	public String getUssdInfo() {
		return UssdInfo;
	}
	public void setUssdInfo(String ussdInfo) {
		UssdInfo = ussdInfo;
	}
	public String getUssdError() {
		return UssdError;
	}
	public void setUssdError(String ussdError) {
		UssdError = ussdError;
	}

}
