/*
 * Stand-in for the metaps offer-wall SDK offer record (net.metaps.sdk.Offer). This host has no
 * offer wall, so no Offer is ever handed out; every field reads as empty (null, status 0).
 */
package net.metaps.sdk;

public class Offer {

	public String getAppName() {
		return null;
	}

	public String getAppId() {
		return null;
	}

	public String getCampaignId() {
		return null;
	}

	public int getStatus() {
		return 0;
	}

	public String getErrorCode() {
		return null;
	}
}
