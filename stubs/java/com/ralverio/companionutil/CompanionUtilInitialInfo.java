/* Stand-in for the companion sign-in service's library: the client's initial information. */
package com.ralverio.companionutil;

public class CompanionUtilInitialInfo {
	String mClientId;
	String mClientSecret;
	int mServer;

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	public void setServer(int server) {
		mServer = server;
	}
}
