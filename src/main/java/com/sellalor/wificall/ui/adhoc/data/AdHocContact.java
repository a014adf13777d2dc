/*
 * Serializable value holder for a contact's name, number and integer id, whose identity rests on
 * the number alone: equals and hashCode both read only contactNumber, so two contacts with
 * different names or ids but the same number are equal.
 */
package com.sellalor.wificall.ui.adhoc.data;

import java.io.Serializable;

public class AdHocContact implements Serializable {

    private static final long serialVersionUID = 57552627019664373L;

    private String contactName;
    private String contactNumber;
    private int contactId;

    public AdHocContact (String name, String phone, int id) {
        contactName = name;
        contactNumber = phone;
        contactId = id;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public int getContactId() {
        return contactId;
    }

    /**
     * Returns false whenever either side's number is null, so a contact without a number equals no
     * contact, including itself; hashCode gives 0 for such a contact.
     */
    public boolean equals(Object o) {
        if ( o != null && o instanceof AdHocContact) {
            if (getContactNumber() != null && ((AdHocContact) o).getContactNumber() != null) {
                if (getContactNumber().equals(((AdHocContact)o).getContactNumber())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        return contactNumber != null ? contactNumber.hashCode() : 0;
    }

    public String toString() {
        return contactName;

    }
}
