/*
 * Fetches a single frame from a camera URL. It builds a one-off HTTP client with basic-auth
 * credentials for any host, HTTP on port 80, HTTPS through MySSLSocketFactory on 443, and 5-second
 * connect and read timeouts. It then decodes the buffered response body into a Bitmap. For the
 * camera model named in SecuRemote.cameraMName, the user name and password are also appended to
 * the URL as query parameters. Any failure yields null, and the connection manager is shut down
 * whether or not the fetch succeeds.
 */
package com.pelmeren.securemote.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelmeren.securemote.SecuRemote;
import com.pelmeren.securemote.network.MySSLSocketFactory;

import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Easy fetching of the current MJPEG frame from a webcam without background thread - therefor UI must be running in a background
 * thread at least.
 * 
 */
public class MjpegForceFetcher {
	/**
	 * Base URL, used as-is except for the camera model that takes credentials as query parameters.
	 */
	private String sUrl;
	private String sBaseAuthName;
	private String sBaseAuthPass;

	/**
	 * Ctor.
	 * 
	 * @param url
	 * @param baseAuthName
	 * @param baseAuthPass
	 */
	public MjpegForceFetcher(String url, String baseAuthName, String baseAuthPass) {
		sUrl = url;
		sBaseAuthName = baseAuthName;
		sBaseAuthPass = baseAuthPass;
	}

	/**
	 * Fetches the current frame from the MJPEG stream without any background thread.
	 * 
	 * @return the bitmap if there is one, otherwise null
	 */
	public Bitmap fetchCurrentFrame() {
		Bitmap res;
		ClientConnectionManager ccm = null;

		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// Credentials apply to any host and port, so a basic-auth challenge is answered whatever
		// server the URL points at.
		credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(sBaseAuthName,
				sBaseAuthPass));

		try {
			
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			// Loading with null arguments initialises an empty key store, which is then handed to
			// MySSLSocketFactory.
			trustStore.load(null, null);
			 
				MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
				sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
 
			// Register the http/https 
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// Each call builds its own connection manager and releases it in finally.
			ccm = new ThreadSafeClientConnManager(
	                params, registry);
			
			DefaultHttpClient httpclient = new DefaultHttpClient(ccm, params);
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			httpclient.setCredentialsProvider(credProvider);
		
			String requestUrl = sUrl;
			if(SecuRemote.cameraMName!=null && SecuRemote.cameraMName.equalsIgnoreCase("FI9821W V2"))
			{
				// Parameters are joined with &, so sUrl must already contain a query string;
				// String.valueOf turns a null name or password into the text null instead of
				// throwing.
				requestUrl = sUrl + "&" + "usr=" + URLEncoder.encode(String.valueOf(sBaseAuthName), "UTF-8") + "&"
						+ "pwd=" + URLEncoder.encode(String.valueOf(sBaseAuthPass), "UTF-8");
			}
			HttpResponse res1 = httpclient.execute(new HttpGet(URI.create(requestUrl)));
			// Buffering reads the whole body before decoding, so BitmapFactory gets the complete
			// image.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(res1.getEntity());
			// decodeStream returns null when the body is not a decodable image, and that null
			// becomes the return value.
			res = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		} catch (Exception ex) {
			ex.printStackTrace();
Log.v("ST","tuka siii4");
			res = null;
		} finally {
			// ccm stays null if setup failed before the manager was created.
			if (ccm != null) {
				ccm.shutdown();
			}
		}

		return res;
	}
}
