package com.pelviza.dimensions.enterprise.http;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.pelviza.dimensions.enterprise.data.ServerHelper;
import com.pelviza.dimensions.enterprise.logging.WFDLog;

import java.net.URI;
import java.net.URLEncoder;

public class HttpUtils {

    private static final String LOG_PREFIX = "HttpUtils::";
    /**
     * Created eagerly when the class loads, and never replaced.
     */
    private static HttpUtils instance = new HttpUtils();

    private HttpUtils()
    {
        // Do nothing
    }

    /**
     * Singleton instance of this manager.
     *
     * @return Singleton instance
     */
    public static HttpUtils getInstance()
    {
        return instance;
    }

    /**
     * Obtain standard domain name.
     *
     * @param url - The product host URL incoming from servers.
     * @return The top private domain, the host itself, or null on error
     */
    public static String getDomainName(String url) {

        String host = null;
        try {
            String queryString = "?";
            int indexOfQs = url.indexOf(queryString);
            if (indexOfQs != -1) {
                url = url.substring(0, indexOfQs);
            }
            URI uri = new URI(url);
            host = uri.getHost();

            // IP addresses have no domain hierarchy and are returned as the bare host.
            if (!InetAddresses.isInetAddress(host)) {
                InternetDomainName topLevelDomain = InternetDomainName.from(host);
                // A single-label host, or one without a public suffix, is returned unchanged.
                if (topLevelDomain.hasParent()) {
                    if (topLevelDomain.hasPublicSuffix())
                        host = topLevelDomain.topPrivateDomain().toString();
                }
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL or an invalid domain name, makes the result
            // null.
            WFDLog.e("Error while finding the domain name " + e.getMessage());
            host = null;
        }
        return host;
    }

    /**
     * Build the URL
     *
     * @return The WFD Server URL  hosted in database
     * @throws NoServerException
     */
    public String getServerUrlFromDatabase(String realm) throws NoServerException {
        String serverUrl = null;
        // A null realm selects the full-session server. Otherwise the URL is looked up by realm.
        if (realm == null) {
            serverUrl = getServerHelper().getFullSessionServerURL();
        } else {
            serverUrl = getServerHelper().getServerUrlByRealm(realm);
        }
        // Anything not starting with "http" in any case counts as no server. This is how callers
        // can assume an absolute base to join relative paths to.
        if (serverUrl == null || !serverUrl.toLowerCase().startsWith("http")) {
            throw new NoServerException("No server found to build a relative url with.");
        }
        WFDLog.d(LOG_PREFIX + "Saved WFD server url: " + serverUrl);
        return serverUrl;
    }

    /**
     * URL encode a string
     *
     * @param value   String value to be encoded.
     * @return        Url encoded string, or null if encoding fails.
     */
    public String urlEncode( String value ) {
        String encodedString = null;
        try {
            // Form encoding turns spaces into '+', e.g. "a b&c" becomes "a+b%26c". Any failure, a
            // null value included, returns null.
            encodedString = URLEncoder.encode(value, "UTF-8");
        }
        catch( Exception e ) {
            WFDLog.e(LOG_PREFIX +"Error url encoding string: " + value, e);
        }
        return encodedString;
    }

    /**
     * Overridable, so a subclass can supply a different ServerHelper.
     */
    protected ServerHelper getServerHelper() {
        return ServerHelper.getInstance();
    }
}
