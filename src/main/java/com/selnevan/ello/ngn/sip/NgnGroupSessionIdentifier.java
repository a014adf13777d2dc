/*
 * Mutable holder tying a group id and index to a session attribute.
 */
package com.selnevan.ello.ngn.sip;

public class NgnGroupSessionIdentifier {
    public int groupId;
    public int index;
    public String sessionAttribute;
}
