package com.selnevan.ello.ngn.model;

/**
 * One row of the analytics tracker table: what was counted (category, action, label), up to two
 * values with their units, and the start, end and posted times in milliseconds.
 */
public class NgnTracker {
	public long id;
	public String category;
	public String action;
	public String label;
	public double value1;
	public String value1Units;
	public double value2;
	public String value2Units;
	public long startTm;
	public long endTm;
	public long postedTm;

	public NgnTracker() {
	}

	public NgnTracker(String category, String action, String label) {
		this.category = category;
		this.action = action;
		this.label = label;
	}
}
