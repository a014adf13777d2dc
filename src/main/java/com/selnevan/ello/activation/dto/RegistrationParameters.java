/*
 * Collects named registration parameters as string pairs in a map. Values are set one at a time or
 * merged in from another map. They are read back singly or through a read-only view, and printed
 * as one "Name=...,Value=..." line per entry.
 */
package com.selnevan.ello.activation.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RegistrationParameters
{
	private HashMap<String, String> registrationParameters;

	public RegistrationParameters()
	{
		registrationParameters = new HashMap<String, String>();
	}

	public Map<String, String> getRegistrationParameters()
	{
		// This is a read-only view of the live map, so later setter calls show through it.
		return Collections.unmodifiableMap(registrationParameters);
	}

	public String extractRegistrationParameter(String paramNameArg)
	{
		// Returns null when the name was never set.
		return registrationParameters.get(paramNameArg);
	}

	public void setRegistrationParameter(String nameArg, String valueArg)
	{
		registrationParameters.put(nameArg, valueArg);
	}

	public void setRegistrationParameters(HashMap<String, String> mapArg)
	{
		// Merges into the existing entries rather than replacing them; a name already present
		// takes the new value.
		registrationParameters.putAll(mapArg);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Obtain a set of the entries
		Set<Map.Entry<String, String>> vals = registrationParameters.entrySet();

		// Lines follow HashMap iteration order, not the order in which parameters were set.
		for (Map.Entry<String, String> entry : vals)
		{

			sb.append("Name=").append(entry.getKey()).append(",Value=").append(entry.getValue());
			sb.append("\n");
		}
		return sb.toString();
	}
}
