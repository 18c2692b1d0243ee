/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 15 no longer has and no registry
 * serves: the members that WwsjKnackApi and the companion stand-in call, handed on to httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {
	private final CloseableHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		// Plain HTTP only: httpclient's default TLS set-up needs fields that the older
		// org.apache.http.conn.ssl classes inside android-all lack.
		mClient = HttpClients.custom().setUserAgent(userAgent).setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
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
