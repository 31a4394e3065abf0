package com.pelviza.dimensions.enterprise.http.requestprocessor;

import android.os.Handler;
import android.os.Looper;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.http.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.util.SecureHeader;
import com.pelviza.dimensions.enterprise.util.WFDUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Base for processors that run themselves as a Runnable. Each instance owns its own single-thread
 * executor, so requests queued on one instance run one at a time, in submission order, off the
 * calling thread.
 */
public abstract class AbstractRequestProcessor implements Runnable {
    private static final String MOBILE_APP_HEADER = "MobileApp";
    private static final String USER_AGENT = "User-Agent";
    public static final String XSRF_TOKEN_COOKIE_NAME = "XSRF-TOKEN"; //Cookie that contains the XSRF token
    public static final String XSRF_TOKEN_REQUEST_HDR_NAME = "X-XSRF-TOKEN"; //HTTP request header for sending the XSRF token
    protected Map<String, String> headers;
    protected Executor executor;
    protected String uri;
    protected Handler mainHandler;
    private final OkHttpClient httpClient;
    private final CookieStore cookieStore;
    private final SecureHeader secureHeader;

    public AbstractRequestProcessor(OkHttpClient httpClient, CookieStore cookieStore, SecureHeader secureHeader) {
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that results can be posted back to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.httpClient = httpClient;
        this.cookieStore = cookieStore;
        this.secureHeader = secureHeader;
    }

    protected void addHeadersToRequest(Request.Builder builder, boolean shouldAddXsrfTokenIfNeeded, HttpUrl baseURL) {
        // Add User-Agent header, from okhttp and then from Mobile.App
        builder.addHeader(USER_AGENT, getOKHttpUserAgentString()+" "+getMobileAppUserAgentString());

        String storedAppHeader=getSecureHeader().getStoredAppHeader();
        if(!storedAppHeader.isEmpty()) {
            //Add Mobile App header if available
            builder.addHeader(MOBILE_APP_HEADER, storedAppHeader);
        }

        //Add XSRF token to the request headers if applicable
        if(shouldAddXsrfTokenIfNeeded){
            // This must run before the loop below. It puts the token into the headers map, and the
            // loop then copies that map into the builder. The map is the caller's own map when one
            // was passed, so it is changed here and by the User-Agent removal.
            addXsrfTokenHeader();
        }

        // Add other headers items
        headers.remove(USER_AGENT);
        // The caller's User-Agent was removed just above, so the combined value added first is the
        // only User-Agent sent.
        for(final String key : headers.keySet()) {
            builder.addHeader(key,headers.get(key));

        }

        //add origin header if needed
        if(baseURL!=null){
            //Create a URI without path info
            HttpUrl.Builder b=new HttpUrl.Builder();
            b.scheme(baseURL.scheme()).host(baseURL.host()).port(baseURL.port());
            String originHdrValue= b.build().toString();
            if (originHdrValue.endsWith("/")){ //Remove the trailing '/' as it is not required.
                originHdrValue=originHdrValue.substring(0,originHdrValue.length()-1);
            }
            builder.addHeader("Origin", originHdrValue);
        }

    }

    protected String getMobileAppUserAgentString() {
        //Stored User-Agent string is preferred
        String ua=getDBMgr().getDeviceProperty(DBMgr.MOBILE_APP_USER_AGENT);
        // An empty stored value falls back to the locally generated string.
        if(ua.isEmpty()) {
            //In absence of a stored User-Agent string, a default locally generated one is used.
            ua=getWFDUtils().getUserAgentString();
        }

        return ua;
    }

    protected String getOKHttpUserAgentString() {
        return "okhttp/4.9.0";
    }

    protected CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Only the first cookie named XSRF-TOKEN is used. If there is no such cookie, the headers are
     * left unchanged.
     */
    private void addXsrfTokenHeader(){
        //Lookup for XSRF token(cookie) and if found, add to header for the current request
        final HttpUrl requestURL=HttpUrl.parse(uri);
        List<Cookie> cookies=getCookieStore().loadForRequest(requestURL);

        for(Cookie cookie:cookies){
            if(cookie.name().equals(XSRF_TOKEN_COOKIE_NAME)){
                headers.put(XSRF_TOKEN_REQUEST_HDR_NAME,cookie.value());
                break; //Found XSRF cookie
            }
        }
    }

    protected SecureHeader getSecureHeader() {
        return secureHeader;
    }

    protected OkHttpClient getHttpClient(){
        return httpClient;
    }

    protected WFDUtils getWFDUtils() {
        return WFDUtils.getInstance();
    }

    protected DBMgr getDBMgr(){
        return DBMgr.getInstance();
    }
}
