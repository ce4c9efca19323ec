/*
 * Mutable pair of an id string and an enabled flag; the no-argument constructor gives an empty id
 * and false, and toString renders both as JSON-like text.
 */
package com.norvevan.bijunityplugin;

public class AdInfo {
	private String mId;
	private boolean mEnabled;
	
	public AdInfo() {
		this("", false);
	}
	public AdInfo(String id, boolean enabled) {
		super();
		this.mId = id;
		this.mEnabled = enabled;
	}
	
	@Override
	public String toString() {
		// Example: id "x" with enabled true gives { "Id":"x", "Enabled":true }, with the boolean
		// printed bare and unquoted.
		return String.format("{ \"Id\":\"%s\", \"Enabled\":%s }",
				getId(), isEnabled());		
	}

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

}
