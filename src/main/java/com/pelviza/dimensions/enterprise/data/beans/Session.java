package com.pelviza.dimensions.enterprise.data.beans;

/**
 * The current session: the person of the user session and the URLs of the server session. Fields
 * stay null (or false) until DBMgr sets them.
 */
public class Session extends Person {

	private String url;
	private String fullUrl;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getFullUrl() {
		return fullUrl;
	}
	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}
}
