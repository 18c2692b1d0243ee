/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 15 no longer has and no registry
 * serves: the members that WwsjKnackApi and the companion stand-in call, handed on to httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {
	private final CloseableHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		mClient = HttpClients.custom().setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
		return mClient.execute(request, handler);
	}

	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
		}
	}
}
