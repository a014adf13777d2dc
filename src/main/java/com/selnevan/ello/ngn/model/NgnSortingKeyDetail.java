package com.selnevan.ello.ngn.model;

/**
 * The name parts of a contact from which a sorting key is chosen.
 */
public class NgnSortingKeyDetail {
	public String displayName;
	public String firstName;
	public String middleName;
	public String lastName;
	public String prefix;
	public String suffix;
	public boolean isSortingByFirstName;
}
