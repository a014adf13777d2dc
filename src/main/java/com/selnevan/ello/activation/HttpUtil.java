/*
 * Builds and sends the app's activation, service-discovery, push-registration and contact HTTP
 * requests over Apache HttpClient. Each request method adds its query parameters to the URL and
 * picks the client by URL prefix: a lazily built HTTPS client that trusts a bundled BKS store, or
 * a lazily built plain client. Most methods first call shutdownConnection, which drops the plain
 * client and clears the shared exceptionType flag. After that, each method skips the request if a
 * client is missing or an error is already recorded. The static context, both client singletons
 * and exceptionType are shared by every call, so calls are not independent. Discovery and contact
 * calls attach stored credentials through getHttpContext and retry once after a 401.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.activation.dto.RegistrationParameters;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Extends DefaultHttpClient so the HTTPS singleton can supply its own connection manager through
 * createClientConnectionManager.
 */
public class HttpUtil extends DefaultHttpClient {
	private static final String TAG = "SmartChat:HttpUtil";
    /**
     * Connect timeout in milliseconds; the HTTPS client also uses half of it, 20000 / 2 = 10000
     * ms, as its read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    /**
     * Plain-HTTP client, built on demand by getHttpClient and discarded by shutdownConnection
     * before most requests.
     */
    private static DefaultHttpClient mDefaultHttpClient = null;
    /**
     * HTTPS client, built once by getHttpsClient and never reset, so it lives for the rest of the
     * process.
     */
    private static DefaultHttpClient mDefaultHttpsClient = null;
    /**
     * Shared error flag. newSslSocketFactory and the request catch blocks set it,
     * shutdownConnection and several finally blocks clear it, and every request is skipped while
     * it is non-null.
     */
    public static Exception exceptionType = null;
    public static String msisdn = null;
    /**
     * Password passed to KeyStore.load when the bundled trust store is opened.
     */
    private static final String SERVER_TRUST_PASSWORD = "server_trust";
    /**
     * Context used for loading the trust store, and the only context available to the methods that
     * take no Context argument.
     */
    private static Context context;

    /**
	 *  httputility constructor to get the context
	 */
	public HttpUtil(Context context) {
	   // Writes a static field, so each new instance replaces the context seen by
	   // newSslSocketFactory and by httpSendRegId, newhttpDiscoveryRequest, httpgetContactInfo and
	   // httpdeleteContactReq.
	   HttpUtil.context = context;
    }
	
	/**
	 * Lazily creates the HTTPS singleton; once it exists, later calls ignore the context argument
	 * and return the same client.
	 */
	private static DefaultHttpClient getHttpsClient(Context context) {
		KinLog.i(TAG, "Enter getHttpsClient");
		if (mDefaultHttpsClient == null) {
				KinLog.i(TAG, "Enter getHttpsClient context "+context);
			  // Building an HttpUtil rather than a plain DefaultHttpClient makes this client use
			  // the overridden createClientConnectionManager, and it also stores the given context
			  // statically.
			  mDefaultHttpsClient = new HttpUtil(context);
			  HttpParams params = mDefaultHttpsClient.getParams();
			  HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			  HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT/2);
			  // The policy applies to this client's own cookie store, which persists as long as
			  // the singleton does.
			  params.setParameter(ClientPNames.COOKIE_POLICY,
			             CookiePolicy.BROWSER_COMPATIBILITY);
			  mDefaultHttpsClient.setParams(params);
		}
		return mDefaultHttpsClient;
	}

	/** Get the defaulthttpClient with the connection timeout set .
	 * @return DefaultHttpclient
	 */
	public static DefaultHttpClient getHttpClient() {
		KinLog.i(TAG, "Enter getHttpClient");
		// After shutdownConnection has nulled the field, this builds a fresh client with an empty
		// cookie store and a new connection manager.
		if(mDefaultHttpClient == null) {
			KinLog.i(TAG, "Enter getHttpClient is null");
			mDefaultHttpClient = new DefaultHttpClient();
		    HttpParams params = mDefaultHttpClient.getParams();
		    // Only the connect timeout is set here; unlike the HTTPS client, no read timeout is
		    // configured.
		    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		    params.setParameter(ClientPNames.COOKIE_POLICY,
		             CookiePolicy.BROWSER_COMPATIBILITY);
		    mDefaultHttpClient.setParams(params);
		}else {
			KinLog.i(TAG, "Enter getHttpClient is not null");
		}
		return mDefaultHttpClient;
	}
	
    /*
	 * Overridden to create connmanager supporting both http &https
	 */
	@Override
    protected ClientConnectionManager createClientConnectionManager() {
		KinLog.i(TAG, "Enter createClientConnectionManager");
		SSLSocketFactory mSSLSocketFactory = null;
		
        // The registry maps each scheme name to a socket factory and a default port: plain sockets
        // on 80 here, the trust-store factory on 443 below.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    
	    try {
			// On failure this returns null as the connection manager; the cause is already stored
			// in exceptionType, which the request methods check.
			mSSLSocketFactory = newSslSocketFactory();
		} catch (Exception e) {
			KinLog.e(TAG, "Exception in createClientConnectionManager "+e);
			return null;
		}
     
	    registry.register(new Scheme("https", mSSLSocketFactory, 443));
	    KinLog.i(TAG, "Exit createClientConnectionManager");
        // SingleClientConnManager keeps a single connection, so a response entity has to be
        // consumed before this client sends its next request.
        return new SingleClientConnManager(getParams(), registry);
    }
    
	/** get a sslfactory for the ssl connection
	 * @return SSLSocketFactory
	 * @throws Exception
	 */
	private SSLSocketFactory newSslSocketFactory() throws Exception {
		SSLSocketFactory sf;
		KinLog.i(TAG, "Enter newSslSocketFactory");
		InputStream in = null;
	    try {
	        // The trust store is in BKS format and is filled from the stream supplied by
	        // AppLibIntf.mAppInstance for the static context.
	        KeyStore trusted = KeyStore.getInstance("BKS");
		    in = AppLibIntf.mAppInstance.getClientCertStream(context);
	        trusted.load(in, SERVER_TRUST_PASSWORD.toCharArray());

	        // The factory takes this KeyStore as its trust store, so server certificates are
	        // checked against the entries loaded above.
	        sf = new SSLSocketFactory(trusted);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	    } catch (Exception e) {
			KinLog.e(TAG, "Exception in newSslSocketFactory"+e);
			// Records the exception before rethrowing, so request methods that check exceptionType
			// skip execution.
			exceptionType = e;
			throw e;
	    } finally {
	    	// The stream is closed even when loading fails; an exception thrown from this close
	    	// replaces any exception already propagating from the try block.
	    	if(in != null) {
	    		try {
	    			in.close();
	    		}catch(Exception e) {
	    			KinLog.e(TAG, "Exception in newSslSocketFactory"+e);
	    			exceptionType = e;
	    			throw e;
	    		}
	    	}
	    }
	    KinLog.i(TAG, "Exit newSslSocketFactory");
	    return sf;
	}

	/**
	 * Sends the OTP request GET with app, device and network identifiers and returns the raw
	 * response. The caller must read and release its entity. The result is null if no client was
	 * available, an error was recorded, or execution threw.
	 */
	public static HttpResponse httpOTPRequest(Context context, String url, String msisdn, 
			String terminal_model, String terminal_sw_version) {
		KinLog.d(TAG, "Enter httpOTPRequest GET Url : "+url+" terminal_sw_version: "+terminal_sw_version);
		HttpResponse response = null;
        // The Wi-Fi connection info is read only for its MAC address, which is sent below as
        // kw_mac_id.
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        String terminal_vendor = ServiceActivationUtil.getTerminalVendor(context);
        HttpGet request = null;
        if(!url.endsWith("?")) {
        	url +="?";
        }
	    List<NameValuePair> qparams = new LinkedList<NameValuePair>();
		qparams.add(new BasicNameValuePair("vers", "0"));
		qparams.add(new BasicNameValuePair("msisdn", msisdn));
		qparams.add(new BasicNameValuePair("token", ""));
		qparams.add(new BasicNameValuePair("rcs_version", "5.1B"));
		qparams.add(new BasicNameValuePair("client_vendor", "KWI1"));
		try {
			// client_version comes from the package's versionName; if the package lookup fails,
			// the parameter is left out and the request still goes ahead.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			// Keeps at most 15 characters, so an 18-character version name is sent as its first
			// 15.
			if (version.length() > 15) {
				version = version.substring(0, 15);
			}
			qparams.add(new BasicNameValuePair("client_version", version));
		} catch (PackageManager.NameNotFoundException ex) {
			KinLog.e(TAG, "Exception in extractign client version " + ex);
		}
		qparams
				.add(new BasicNameValuePair("device_type", "other"));
		qparams.add(new BasicNameValuePair("terminal_vendor", terminal_vendor));
		qparams.add(new BasicNameValuePair("terminal_model", terminal_model));
		// Keeps at most 10 characters, for example "4.4.2.ABCDEFG" (13) becomes "4.4.2.ABCD". A
		// null value throws NullPointerException here, before the try block.
		if(terminal_sw_version.length() > 10) {
			KinLog.i(TAG, "Inside terminal_sw_version length > 10 ");
			terminal_sw_version = terminal_sw_version.substring(0, 10);
		}
		qparams.add(new BasicNameValuePair("terminal_sw_version", terminal_sw_version));
		qparams.add(new BasicNameValuePair("kw_mac_id", mWifiInfo.getMacAddress()));
		// IMSI is sent only when the device returns one.
		String imsi = UIUtils.getIMSIFromDevice();
		if(imsi != null) {
			qparams.add(new BasicNameValuePair("IMSI", imsi));
		}
		
		// IMEI is always sent, falling back to UIUtils.getUUid when the device gives none.
		String imei = UIUtils.getIMEIFromDevice();
		if(imei != null) {
			qparams.add(new BasicNameValuePair("IMEI", imei));
		}else {
			imei = UIUtils.getUUid();
			qparams.add(new BasicNameValuePair("IMEI", imei));
		}
		// Operator id is read from configuration, with the given fallback when nothing is stored.
		String operatorID = Engine.getInstance().getConfigurationService().getString(
				"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"Kineto");
		qparams.add(new BasicNameValuePair("kw_operator_id", operatorID));
		qparams.add(new BasicNameValuePair("kw_provisioned_id", msisdn));
	    // format percent-encodes each pair and joins them with &, so a value "a b" is sent as
	    // "a+b".
	    String strParams = URLEncodedUtils.format(qparams, "utf-8");
	    url += strParams;
	    KinLog.d(TAG, "httpGetUrl completed is : " + url);
		request = new HttpGet(url);
        try {
        	// Starts from a fresh plain client and a cleared exceptionType, so an error left over
        	// from an earlier call cannot block this one.
        	shutdownConnection();
        	DefaultHttpClient mDefaultHttpClient = null;
        	
        	// The prefix check is case-sensitive: only URLs starting with lowercase "https:" use
        	// the trust-store client.
        	if(url != null && url.startsWith("https:")) {
        		mDefaultHttpClient = getHttpsClient(context);
        	}else {
        		mDefaultHttpClient = getHttpClient();
        	}
        	if (mDefaultHttpClient != null && exceptionType == null) {
        		response = mDefaultHttpClient.execute(request);
        		KinLog.d(TAG, "Http OTP Response: " + response);
        	}else {
    			KinLog.e(TAG, "exceptionType in httpOTPRequest "+exceptionType);
        		response = null;
    		}
		} catch (Exception e) {
			KinLog.e(TAG, "Exception in httpOTPRequest "+e);
	        // Keeps the first recorded exception, for example one stored by newSslSocketFactory
	        // during this same execute, rather than the failure it caused later. The flag is not
	        // cleared here, so the caller can read it until the next shutdownConnection.
	        if(exceptionType == null) {
				exceptionType = e;
	        }
			response = null;
		} 
		return response;
    }
	/** Method to send the registration to the server.
	 * 
	 * @param httpGetUrl
	 * @param regid
	 * @return  Integer
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Integer httpSendRegId(String httpGetUrl, String regid) throws ParserConfigurationException, SAXException, IOException {
		// Returns 0 when the server answered with a body and -1 in every other case.
		Integer returnValue = -1;
        KinLog.d(TAG, "Enter httpSendRegId GET Url : "+httpGetUrl);
        // The POST body is the Gson JSON form of a RegistrationParameters holding the
        // registrationId entry.
        RegistrationParameters registerMessage = new RegistrationParameters();
        registerMessage.setRegistrationParameter("registrationId",regid);
		Gson gsonbuild=new GsonBuilder().create();
		String requestJSonStr=gsonbuild.toJson(registerMessage);
        HttpPost httpost = new HttpPost(httpGetUrl);
	    StringEntity se = new StringEntity(requestJSonStr);
		httpost.setEntity(se);
		httpost.setHeader("Accept","application/json");
		httpost.setHeader("Content-type", "application/json");
	    KinLog.d(TAG, "httpSendRegId httpGetUrl completed is : " + httpGetUrl);
	    KinLog.d(TAG, "httpSendRegId requestJSonStr completed is : " + requestJSonStr);

        try {
        	shutdownConnection();
        	DefaultHttpClient mDefaultHttpClient = null;
        	if(httpGetUrl.startsWith("https:")) {
        		// Passes the static context, so on first use the trust store is loaded with
        		// whatever context the last HttpUtil constructor stored.
        		mDefaultHttpClient = getHttpsClient(context);
        	}else {
        		mDefaultHttpClient = getHttpClient();
        	}
        	if (mDefaultHttpClient != null && exceptionType == null) {
        		BasicResponseHandler brh = new BasicResponseHandler();
        		// BasicResponseHandler consumes the entity and returns the body as a string for
        		// statuses below 300; for 300 and above it throws HttpResponseException, which
        		// ends in the catch with -1.
        		String retstr = mDefaultHttpClient.execute(httpost,brh,getHttpContext(httpGetUrl));
        		KinLog.i(TAG, "return string  in httpSendRegId: "+retstr);
        		// A response with no entity yields null here, so the result stays -1.
        		if(retstr != null) {
        			returnValue = 0;
        		}
        	}
        	else {
    			KinLog.e(TAG, "exceptionType in httpSendRegId "+exceptionType);
    			returnValue = -1;
    		}
        } catch (Exception e) {
        	KinLog.e(TAG, "Exception in httpSendRegId"+e);
	        if(exceptionType == null) {
				exceptionType = e;
	        }
	        returnValue = -1;
		}finally {
			// Clearing the flag in finally means callers never see the cause of a failure from
			// this method.
			exceptionType = null;
		}
		return returnValue;
    }
	
	/**
	 * Asks the discovery service for configuration and returns the senderId found under
	 * configurationParameters. It returns null on any exception, missing client, unparsable JSON
	 * or a non-200 final status.
	 */
	public static String newhttpDiscoveryRequest(String kw_client_os,String client_version,
			String operatorId,String httpGetUrl) throws ParserConfigurationException,
			SAXException, IOException, AuthenticationException {
		KinLog.d(TAG, "Enter newhttpDiscoveryRequest GET Url : " + httpGetUrl);
		HttpGet request = null;
		String SenderId = null;
		if (!httpGetUrl.endsWith("&")) {
			httpGetUrl += "&";
		}
		List<NameValuePair> qparams = new LinkedList<NameValuePair>();
		qparams.add(new BasicNameValuePair("kw_operator_id",
				operatorId));

		qparams.add(new BasicNameValuePair("kw_client_os",
				kw_client_os));
		qparams.add(new BasicNameValuePair("client_version",
				client_version));
		
		String strParams = URLEncodedUtils.format(qparams, "utf-8");
		httpGetUrl += strParams;
		KinLog.d(TAG, "httpGetUrl completed is : " + httpGetUrl);
		request = new HttpGet(httpGetUrl);

		try {
			shutdownConnection();
			DefaultHttpClient mDefaultHttpClient = null;
			if (httpGetUrl.startsWith("https:")) {
				mDefaultHttpClient = getHttpsClient(context);
			} else {
				mDefaultHttpClient = getHttpClient();
			}
			if (mDefaultHttpClient != null && exceptionType == null) {
				HttpResponse response = null;
				// The context from getHttpContext supplies the stored discovery credentials for
				// this host and port.
				response = mDefaultHttpClient.execute(request,
						getHttpContext(httpGetUrl));
				if (response.getStatusLine().getStatusCode() == 200) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					StringBuilder json = new StringBuilder();
					String line;
					// Reads the whole body line by line into one string, ending each line with
					// "\n".
					while ((line = br.readLine()) != null) {
						json.append(line).append("\n");
					}
					br.close();
					KinLog.e(TAG, "return string  in newhttpDiscoveryRequest: "
							+ json.toString());
					try {
						// A JSONException, from bad syntax or a missing key, is only printed, so
						// SenderId stays null and null is returned.
						JSONObject jobj = new JSONObject(json.toString());
						JSONObject jsonobjChild = jobj
								.getJSONObject("configurationParameters");
						SenderId = jsonobjChild.getString("senderId");

						KinLog.d(TAG, "The senderid string is "
								+ SenderId);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (response.getStatusLine().getStatusCode() == 401) {
					KinLog
							.e(
									TAG,
									"try with change PWD as httpGet response status code "
											+ response.getStatusLine()
													.toString()
											+ " received with status code "
											+ response.getStatusLine()
													.getStatusCode());
					// Releases the 401 response's connection before the client is torn down and
					// rebuilt for the retry.
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
					shutdownConnection();
					DefaultHttpClient mDefaultHttpClient22 = null;
					if (httpGetUrl.startsWith("https:")) {
						mDefaultHttpClient22 = getHttpsClient(context);
					} else {
						mDefaultHttpClient22 = getHttpClient();
					}
					if (mDefaultHttpClient22 != null && exceptionType == null) {
						// Stores a fixed password under the discovery password key and commits it;
						// the getHttpContext call made for the retry reads this value, so the
						// second attempt authenticates with it.
						ServiceDiscovery
								.getDiscoveryServiceInst()
								.configurationService
								.putString(
										"DISCOVER_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
										"1234");
						ServiceDiscovery.getDiscoveryServiceInst()
								.configurationService.commit();
						// The single retry reuses the same request object; if it also fails, the
						// status is only logged and null is returned.
						response = mDefaultHttpClient22.execute(request,
								getHttpContext(httpGetUrl));
						if (response.getStatusLine().getStatusCode() == 200) {
							BufferedReader br = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent(), "UTF-8"));
							StringBuilder json = new StringBuilder();
							String line;
							while ((line = br.readLine()) != null) {
								json.append(line).append("\n");
							}
							br.close();
							KinLog
									.e(
											TAG,
											"second return string  in newhttpDiscoveryRequest: "
													+ json.toString());
							try {
								JSONObject jobj = new JSONObject(json
										.toString());
								JSONObject jsonobjChild = jobj
										.getJSONObject("configurationParameters");
								SenderId = jsonobjChild.getString("senderId");

								KinLog.d(TAG, "The senderid string is "
										+ SenderId);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							KinLog
									.e(
											TAG,
											"Failed second time with httpGet response status code "
													+ response.getStatusLine()
															.toString()
													+ " received with status code "
													+ response.getStatusLine()
															.getStatusCode());

						}
					} else {
						KinLog.e(TAG, "exceptionType in newhttpDiscoveryRequest "
								+ exceptionType);
						// Returning here still runs the finally block, so exceptionType is
						// cleared.
						return null;
					}

				} else {
					KinLog.e(TAG,
							"httpGet response status code "
									+ response.getStatusLine().toString()
									+ " received with status code "
									+ response.getStatusLine().getStatusCode());

				}
				// After a 200 the body is already drained; for other statuses this consumes what
				// is left so the connection is freed.
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} else {
				KinLog.e(TAG, "exceptionType in newhttpDiscoveryRequest "
						+ exceptionType);
				return null;
			}
		} catch (Exception e) {
			KinLog.e(TAG, "Exception in newhttpDiscoveryRequest" + e);
			if (exceptionType == null) {
				exceptionType = e;
			}
			return null;
		} finally {
			// Runs after every return path, including the early null returns, so the flag never
			// survives this method.
			exceptionType = null;
		}
		return SenderId;
	}
           	
	
	// Holders for the sender id configuration
		class SenderIdInfo {
			public String senderid;
		}
		/**
		 * Non-static inner class, so creating one requires an enclosing HttpUtil instance.
		 */
		class ConfigContainer
		{
			public String configtitle;
			public SenderIdInfo config;

			public ConfigContainer() {}
		}
	
	
	/**
	 * Builds a per-request context that carries the discovery MSISDN and password from
	 * configuration, or their defaults when none are stored. HttpClient offers them only when the
	 * server sends an authentication challenge.
	 */
	static HttpContext getHttpContext(String url) throws MalformedURLException {
		KinLog.d(TAG, "Enter getHttpContext ");
		UsernamePasswordCredentials defaultcreds = new UsernamePasswordCredentials(ServiceDiscovery.getDiscoveryServiceInst().configurationService.getString(
				"DISCOVER_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_DISCOVER_MSISDN), ServiceDiscovery.getDiscoveryServiceInst().configurationService.getString(
				"DISCOVER_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				NgnConfigurationEntry.DEFAULT_DISCOVER_PASSWORD));
		KinLog.d(TAG, "Password is set");
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		URL nurl = new URL(url);
		// URL.getPort gives -1 when the URL names no port, and AuthScope treats -1 as any port, so
		// the credentials then match every port on that host.
		AuthScope scope = new AuthScope(nurl.getHost(), nurl.getPort());
		credProvider.setCredentials(scope, defaultcreds);
		HttpContext ctx = new BasicHttpContext();
		ctx.setAttribute(ClientContext.CREDS_PROVIDER, credProvider);
		return ctx;

	}
	
	/**
	 * Fetches contact info and passes the body to updateSmartChatUsers. Returns 1 on a final 200
	 * and -1 otherwise. There is no try block, so I/O and URL errors propagate to the caller.
	 */
	public static Integer httpgetContactInfo(String msisdn, String httpGetUrl) 
			throws ParserConfigurationException, SAXException, IOException { 
		Integer returnValue = -1;
		KinLog.d(TAG, "Enter httpgetContactIno GET Url : " + httpGetUrl);
		
		HttpGet request = null;
        // As in discovery, the parameter is joined with & onto a URL that already has a query.
        if(!httpGetUrl.endsWith("&")) {
        	httpGetUrl +="&";
        }
	    List<NameValuePair> qparams = new LinkedList<NameValuePair>();
	    qparams.add(new BasicNameValuePair("contactnumber", msisdn));
	    String strParams = URLEncodedUtils.format(qparams, "utf-8");
	    httpGetUrl += strParams;
	    KinLog.d(TAG, "httpGetUrl completed is : " + httpGetUrl);
        request = new HttpGet(httpGetUrl);
    	shutdownConnection();
    	DefaultHttpClient mDefaultHttpClient = null;
    	if(httpGetUrl != null && httpGetUrl.startsWith("https:")) {
    		mDefaultHttpClient = getHttpsClient(context);
    	}else {
    		mDefaultHttpClient = getHttpClient();
    	}
    	if (mDefaultHttpClient != null && exceptionType == null) {
    		HttpResponse response = null;
    	    response = mDefaultHttpClient.execute(request,getHttpContext(httpGetUrl));
    	    if(response.getStatusLine().getStatusCode() == 200){
    	    	BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
    	    	StringBuilder json = new StringBuilder();
    	    	String line;
    			while ((line = br.readLine()) != null) {
    				json.append(line).append("\n");
    			}
    			br.close();
    			KinLog.d(TAG, "return string  in httpgetContactIno: "+json.toString());
    			// ServiceDiscovery receives the raw body text and does all parsing itself.
    			ServiceDiscovery.getDiscoveryServiceInst().updateSmartChatUsers(json.toString());
    			returnValue = 1;
    	    }else if(response.getStatusLine().getStatusCode() == 401){
    	    	KinLog.e(TAG, "try for second attempt with new PWD httpGet response status code "+
    	    				response.getStatusLine().toString()+" received with status code "+
    	    				response.getStatusLine().getStatusCode());
    	    	// Same single-retry scheme as newhttpDiscoveryRequest: the client is rebuilt, a
    	    	// fixed password is stored, and the request is sent again with fresh credentials.
    	    	shutdownConnection();
    	    	DefaultHttpClient mDefaultHttpClient22 = null;
    	    	if(httpGetUrl != null && httpGetUrl.startsWith("https:")) {
    	    		mDefaultHttpClient22 = getHttpsClient(context);
    	    	}else {
    	    		mDefaultHttpClient22 = getHttpClient();
    	    	}
    	    	if (mDefaultHttpClient22 != null && exceptionType == null) {
            		ServiceDiscovery.getDiscoveryServiceInst().configurationService.putString(
            																	"DISCOVER_PASSWORD.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
            																	"1234");
            		ServiceDiscovery.getDiscoveryServiceInst().configurationService.commit();

            	    response = mDefaultHttpClient22.execute(request,getHttpContext(httpGetUrl));
            	    if(response.getStatusLine().getStatusCode() == 200){
            	    	BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
            	    	StringBuilder json = new StringBuilder();
            	    	String line;
            			while ((line = br.readLine()) != null) {
            				json.append(line).append("\n");
            			}
            			br.close();
            			KinLog.d(TAG, "Second time return string  in httpgetContactIno: "+json.toString());
            			ServiceDiscovery.getDiscoveryServiceInst().updateSmartChatUsers(json.toString());
            			returnValue = 1;
            	    }else {
            	    	KinLog.e(TAG, "for second time fail with httpGet response status code  "+
            	    				response.getStatusLine().toString()+" received with status code "+
            	    				response.getStatusLine().getStatusCode());
            	    }
            	}else {
    				KinLog.e(TAG, "exceptionType in httpgetContactIno "+exceptionType);
            		returnValue = -1;
    			}
    	    }
    	    else {
    	    	KinLog.e(TAG, "httpGet response status code "+
    	    				response.getStatusLine().toString()+" received with status code "+
    	    				response.getStatusLine().getStatusCode());
    	    }
    	    
    	}else {
			KinLog.e(TAG, "exceptionType in httpgetContactIno "+exceptionType);
    		returnValue = -1;
		}
        // exceptionType is not cleared on exit; the next shutdownConnection call resets it.
        return returnValue; 
	}
	
	/**
	 * Sends a DELETE for one contact number and returns 0 only on status 200, otherwise -1.
	 * Exceptions propagate to the caller.
	 */
	public static Integer httpdeleteContactReq(String msisdn, String httpDelUrl) 
														throws ParserConfigurationException, SAXException, IOException { 
		Integer returnValue = -1;
		KinLog.d(TAG, "Enter httpdeleteContactReq DELETE Url : " + httpDelUrl);
		
		HttpDelete request = null;
        if(!httpDelUrl.endsWith("&")) {
        	httpDelUrl +="&";
        }
	    List<NameValuePair> qparams = new LinkedList<NameValuePair>();
	    qparams.add(new BasicNameValuePair("contactnumber", msisdn));
	    String strParams = URLEncodedUtils.format(qparams, "utf-8");
	    httpDelUrl += strParams;
	    KinLog.d(TAG, "httpDelUrl completed is : " + httpDelUrl);
        request = new HttpDelete(httpDelUrl);
    	shutdownConnection();
    	DefaultHttpClient mDefaultHttpClient = null;
    	if(httpDelUrl.startsWith("https:")) {
    		mDefaultHttpClient = getHttpsClient(context);
    	}else {
    		mDefaultHttpClient = getHttpClient();
    	}
    	if (mDefaultHttpClient != null && exceptionType == null) {
    		HttpResponse response = null;
    	    response = mDefaultHttpClient.execute(request,getHttpContext(httpDelUrl));
    	    // Only the status line is inspected; the body is not read.
    	    if(response != null){
    	    	KinLog.d(TAG, "return string  in httpdeleteContactReq: "+response.getStatusLine().toString());
    	    	KinLog.d(TAG, "return code  in httpdeleteContactReq: "+response.getStatusLine().getStatusCode());
    	    	if( response.getStatusLine().getStatusCode() == 200){
    	    		returnValue = 0;
    	    	}
    	    }
    	}else {
			KinLog.e(TAG, "exceptionType in httpdeleteContactReq "+exceptionType);
    		returnValue = -1;
		}
        return returnValue; 
	}
	
	/**
	 * Sends the OTP configuration request using the caller's cookie and returns the raw response,
	 * or null on failure. It skips shutdownConnection, so an existing plain client is reused and
	 * an exceptionType left by an earlier call causes the request to be skipped.
	 */
	public static HttpResponse httpConfigurationRequest(Context context, String url, String otp, 
															String cookie, String msisdn) { 
		KinLog.d(TAG, "Enter httpConfigurationRequest GET Url : "+url);
		HttpResponse response = null;
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        HttpGet request = null;
        if(!url.endsWith("?")) {
        	url +="?";
        }
	    List<NameValuePair> qparams = new LinkedList<NameValuePair>();
	    qparams.add(new BasicNameValuePair("OTP", otp));
	    qparams.add(new BasicNameValuePair("kw_mac_id", mWifiInfo.getMacAddress()));
	    String operatorID = Engine.getInstance().getConfigurationService().getString(
					"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
					"Kineto");
	    qparams.add(new BasicNameValuePair("kw_operator_id", operatorID));
	    qparams.add(new BasicNameValuePair("product_type", "Ello"));
	    String strParams = URLEncodedUtils.format(qparams, "utf-8");
	    url += strParams;
	    KinLog.d(TAG, "httpGetUrl completed is : " + url);
        request = new HttpGet(url);
        // The cookie string is sent as given in the Cookie header.
        request.setHeader("Cookie", cookie);
        KinLog.d(TAG, "cookie : " + cookie);
        try {
        	DefaultHttpClient mDefaultHttpClient = null;
        	if(url.startsWith("https:")) {
        		mDefaultHttpClient = getHttpsClient(context);
        	}else {
        		mDefaultHttpClient = getHttpClient();
        	}
        	if (mDefaultHttpClient != null && exceptionType == null) {
        		response = mDefaultHttpClient.execute(request);
        	}else {
				KinLog.e(TAG, "exceptionType in httpConfigurationRequest "+exceptionType);
        		response = null;
			}
		} catch (Exception e) {
			KinLog.e(TAG, "Exception in httpConfigurationRequest "+e);
	        if(exceptionType == null) {
				exceptionType = e;
	        }
		}finally {
			// Clears the flag after every outcome, so a failure here does not block later calls,
			// but the caller cannot read its cause either.
			exceptionType = null;
		}
        return response; 
	}
	
    /**
     * Shuts down and drops only the plain client; the HTTPS singleton and its connection manager
     * stay in place. Also clears exceptionType, which is why most request methods call this first.
     */
    public static void shutdownConnection() {
    	KinLog.i(TAG, "Enter shutdownConnection for cleanup");
    	if(mDefaultHttpClient != null && mDefaultHttpClient.getConnectionManager() != null) {
    		mDefaultHttpClient.getConnectionManager().shutdown();
    		mDefaultHttpClient  = null;
    	}
		exceptionType = null;
	}
    /**
     * Asks whether the current configuration version is still valid, taking most fields from the
     * caller and adding the MAC address and operator id. Returns the raw response or null.
     */
    public static HttpResponse httpConfigVersionValidityrequest(Context context, String url, String version, String msisdn, 
			String token, String rcs_version, String client_vendor, String client_version, String terminal_vendor, String terminal_model,
			String terminal_sw_version, String device_type) {		
		KinLog.d(TAG, "Enter httpConfigVersionValidityrequest GET Url : "+url+ " terminal_sw_version: "+terminal_sw_version);
		HttpResponse response = null;
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        HttpGet request = null;
        if(!url.endsWith("?")) {
        	url +="?";
        }
	    List<NameValuePair> qparams = new LinkedList<NameValuePair>();
	    qparams.add(new BasicNameValuePair("vers", version));
	    qparams.add(new BasicNameValuePair("msisdn", msisdn));
	    qparams.add(new BasicNameValuePair("token", token));
	    qparams.add(new BasicNameValuePair("rcs_version", rcs_version));
	    qparams.add(new BasicNameValuePair("client_vendor", client_vendor));
	    String clientVersion = client_version;
		// Same 15-character cap as the OTP request. A null client_version throws
		// NullPointerException here, outside the try block.
		if (clientVersion.length() > 15) {
			clientVersion = clientVersion.substring(0, 15);
		}
		qparams.add(new BasicNameValuePair("client_version", clientVersion));
		qparams.add(new BasicNameValuePair("terminal_vendor", terminal_vendor));
	    qparams.add(new BasicNameValuePair("terminal_model", terminal_model));
		if(terminal_sw_version.length() > 10) {
			KinLog.i(TAG, "Inside terminal_sw_version length > 10 ");
			terminal_sw_version = terminal_sw_version.substring(0, 10);
		}
	    qparams.add(new BasicNameValuePair("terminal_sw_version", terminal_sw_version));
	    qparams.add(new BasicNameValuePair("device_type", device_type));
	    qparams.add(new BasicNameValuePair("kw_mac_id", mWifiInfo.getMacAddress()));
	    String operatorID = Engine.getInstance().getConfigurationService().getString(
				"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
				"Kineto");
		qparams.add(new BasicNameValuePair("kw_operator_id", operatorID));
		KinLog.i(TAG, "httpConfigVersionValidityrequest operatorId is : "+ operatorID);
		// kw_provisioned_id is sent with the same value as msisdn.
		String provisioned_id = msisdn;
	    qparams.add(new BasicNameValuePair("kw_provisioned_id", provisioned_id));
	    String strParams = URLEncodedUtils.format(qparams, "utf-8");
	    url += strParams;
	    KinLog.i(TAG, "httpConfigVersionValidityrequest completed is : " + url );
        request = new HttpGet(url);

	    try {
        	shutdownConnection();
        	DefaultHttpClient mDefaultHttpClient = null;
        	if(url.startsWith("https:")) {
        		mDefaultHttpClient = getHttpsClient(context);
        	}else {
        		mDefaultHttpClient = getHttpClient();
        	}
        	if (mDefaultHttpClient != null && exceptionType == null) {
        		response = mDefaultHttpClient.execute(request);
        	}else {
        		KinLog.e(TAG, "exceptionType in httpConfigVersionValidityrequest "+exceptionType);
        		response = null;
			}
		} catch (Exception e) {
			KinLog.e(TAG, "Exception in httpConfigVersionValidityrequest "+e);
	        // The exception is kept in exceptionType after return, readable until the next
	        // shutdownConnection.
	        if(exceptionType == null) {
				exceptionType = e;
	        }
		}  
		return response;
	}
    
    /**
     * Sends the URL exactly as given, with no added parameters, and returns the raw response or
     * null.
     */
    public static HttpResponse httpCellularActivationStage1Request(Context mContext, String url, boolean cdma, String msisdn_num) {
		HttpResponse response = null;
		HttpGet request = new HttpGet(url);
		// The X-MSISDN header is added only when cdma is true.
		if (cdma) {
			KinLog.d(TAG, "MSISDN is true :" + msisdn_num);

			request.addHeader("X-MSISDN", msisdn_num);
		}
		KinLog.e(TAG, "HTTP Get URL:-" + url);
		try {
			shutdownConnection();
			DefaultHttpClient mDefaultHttpClient = null;
			if (url.startsWith("https:")) {
				mDefaultHttpClient = getHttpsClient(mContext);
			} else {
				mDefaultHttpClient = getHttpClient();
			}
			if (mDefaultHttpClient != null && exceptionType == null) {
				response = mDefaultHttpClient.execute(request);
				KinLog.d(TAG, "Cellular stage one response is " + response);
			} else {
				KinLog.e(TAG,
						"exceptionType in httpCellular Request "
								+ exceptionType);

			}
		} catch (Exception e) {
			// Like httpConfigVersionValidityrequest, the recorded exception stays in exceptionType
			// after return.
			KinLog.e(TAG, "Exception in httpCellularRequest " + e);
			if (exceptionType == null) {
				exceptionType = e;
			}

		}

		return response;

	}
	
	/**
	 * Sends the cellular configuration request with the caller's cookie and operator code and
	 * fixed terminal values. It skips shutdownConnection, so the current plain client is reused.
	 */
	public static HttpResponse httpCellularConfigurationRequest(Context context, String url, String cookie, String operatorCode) { 
			KinLog.d(TAG, "Enter httpConfigurationRequest GET Cellular Url : "+url+" Cookie is "+cookie);
			HttpResponse response = null;
			HttpGet request = null;
	        if(!url.endsWith("?")) {
	        	url +="?";
	        }
	        
		    List<NameValuePair> qparams = new LinkedList<NameValuePair>();
		    String terminal_vendor = ServiceActivationUtil.getTerminalVendor(context);
			qparams.add(new BasicNameValuePair("vers", "0"));

			qparams.add(new BasicNameValuePair("rcs_version", "5.1B"));
			qparams.add(new BasicNameValuePair("client_vendor", "KWI1"));
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				String version = pInfo.versionName;
				if (version.length() > 15) {
					version = version.substring(0, 15);
				}
				qparams.add(new BasicNameValuePair("client_version", version));
			} catch (PackageManager.NameNotFoundException ex) {
				KinLog.e(TAG, "Exception in extractign client version " + ex);
			}
			qparams.add(new BasicNameValuePair("terminal_vendor", terminal_vendor));

			// terminal_model and terminal_sw_version are fixed literals here rather than values
			// read from the device.
			qparams.add(new BasicNameValuePair("terminal_model", "SPH-L520"));
			qparams.add(new BasicNameValuePair("terminal_sw_version", "4.4.1"));
			qparams.add(new BasicNameValuePair("kw_operator_id", operatorCode));
		    
		    qparams.add(new BasicNameValuePair("product_type", "Ello"));
		    
		    String strParams = URLEncodedUtils.format(qparams, "utf-8");
		    url += strParams;
		    KinLog.d(TAG, "httpGetUrl completed is : " + url);
	        request = new HttpGet(url);
	        request.setHeader("Cookie", cookie);
	        try {
	        	DefaultHttpClient  mDefaultHttpClient = null;
	        	if(url.startsWith("https:")) {
	        		mDefaultHttpClient = getHttpsClient(context);
	        	}else {
	        		mDefaultHttpClient = getHttpClient();
	        	}
	        	if (mDefaultHttpClient != null && exceptionType == null) {
	        		response = mDefaultHttpClient.execute(request);
	        		KinLog.d(TAG, "Http Config Cellular Response "+response);
	        	}else {
					KinLog.e(TAG, "exceptionType in httpCellConfigurationRequest "+exceptionType);
	        		response = null;
				}
			} catch (Exception e) {
				KinLog.e(TAG, "Exception in httpCell ConfigurationRequest "+e);
		        if(exceptionType == null) {
					exceptionType = e;
		        }
				// The finally block still runs after this return and clears exceptionType.
				return null;
			}
			finally {
				exceptionType = null;
			}
	        return response; 
		}
}
