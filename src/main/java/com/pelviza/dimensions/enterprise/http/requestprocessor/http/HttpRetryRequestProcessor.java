package com.pelviza.dimensions.enterprise.http.requestprocessor.http;

import android.os.SystemClock;

import com.pelviza.dimensions.enterprise.http.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.util.DateAndTimeFormatter;
import com.pelviza.dimensions.enterprise.util.SecureHeader;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Resends a request that got 503 with a Retry-After header, up to three more times.
 */
public class HttpRetryRequestProcessor extends HttpRequestProcessor {
    protected static final String RETRY_AFTER_HEADER="Retry-After";
    protected static final int SERVER_ERROR_CODE=503; // Server Error (Service Unavailable/Busy)
    private final Random randomGenerator=new Random();

    protected boolean useRetryAfterHeaderValue;
    private Headers respHeaders;
    /**
     * A negative value means no usable Retry-After value, so exponential backoff is used.
     */
    private double retrySeconds;

    // @param useRetryAftHdrVal whether to use the Retry-After hdr value in delay calculation, if existing.
    public HttpRetryRequestProcessor(OkHttpClient httpClient, CookieStore cookieStore, SecureHeader secureHeader, boolean useRetryAftHdrVal){
        super(httpClient, cookieStore, secureHeader);
        useRetryAfterHeaderValue=useRetryAftHdrVal;
        logPrefix = "HttpRetryRequestProcessor::";
    }

    @Override
    protected void requestPostProcessing(Request request) throws IOException{
        super.requestPostProcessing(request); // Compliant with base functionality

        String threadName=Thread.currentThread().getName();
        final String logCtx=logPrefix+threadName+"::"; // Log context
        // respHeaders was set by checkHeaders during sendRequest, which always runs before this.
        WFDLog.d(logCtx+"Response code: "+respCode+", Retry-After header: "+respHeaders.get(RETRY_AFTER_HEADER));

        if(checkRetry()){
            int count=1;
            // count numbers the retries 1 to 3. With the first send, that makes at most four
            // requests.
            do { // No more than three retry attempts
                long delay=getRetryDelay(count);
                WFDLog.d(logCtx+"Retry number: "+count+", delay: "+delay+" ms");
                long sleepStartTm=System.currentTimeMillis(); //For sanity checking, log waited time
                // This blocks the executor thread, so other requests queued on this instance wait
                // too.
                waitDelay(delay);
                WFDLog.d(logCtx+"Waited "+(System.currentTimeMillis()-sleepStartTm)+" ms");

                // sendRequest calls checkHeaders again, so respHeaders and retrySeconds follow the
                // newest response.
                sendRequest(request); //Retrying
                count++;
            }while(checkRetry() && count<4);
        }
    }

    private boolean checkRetry(){
        // Both conditions are needed. A header that cannot be parsed still triggers a retry, using
        // backoff.
        return respCode==SERVER_ERROR_CODE && respHeaders.get(RETRY_AFTER_HEADER)!=null;
    }

    private long getRetryDelay(int retryCount){
        String threadName=Thread.currentThread().getName();
        final String logCtx=logPrefix+threadName+"::"; // Log context

        long delay;
        // A value of 0 (a past date) means an immediate retry. For example, 2.5 s gives 2500 ms.
        // The same header value is used for every retry.
        if(useRetryAfterHeaderValue && retrySeconds>=0){ // Using header value for delay time calculation
            WFDLog.d(logCtx+"Using Retry-After header value for delay");
            delay=(long)(retrySeconds*1000);
        }
        else{ // Using exponential backoff for delay time calculation
            WFDLog.d(logCtx+"Using exponential backoff for delay");
            // Ranges in ms by retry number: first 1000–2000, second 1000–4000, third 1000–8000.
            switch (retryCount){
                case 2: // Second Retry
                    delay=getNextRandom(1000, 4000);
                    break;

                case 3: // Third Retry
                    delay=getNextRandom(1000, 8000);
                    break;

                default: // First Retry
                    delay=getNextRandom(1000, 2000);
            }
        }

        return delay;
    }

    // Generates a random number between min and max (inclusive)
    protected long getNextRandom(int min, int max){
        // nextInt's bound is exclusive, so +1 makes max inclusive. For example, (1000, 2000) gives
        // nextInt(1001)+1000, which is 1000..2000.
        return randomGenerator.nextInt((max-min)+1)+min;
    }

    // (Param) delay == Time param in milliseconds (ms)
    protected void waitDelay(long delay){
        SystemClock.sleep(delay);
    }

    @Override
    protected void checkHeaders(Headers respHeaders){
        super.checkHeaders(respHeaders); // Compliant with base functionality

        String threadName=Thread.currentThread().getName();
        final String logCtx=logPrefix+threadName+"::"; // Log context
        this.respHeaders=respHeaders;

        // Reset on every response so that no value carries over from an earlier one.
        retrySeconds=-1; // By default, retrySeconds remains negative (so it isn't used in delay calculation) unless header is found & parsing works

        if(respHeaders.get(RETRY_AFTER_HEADER)!=null){ // Server sent a retry value
            WFDLog.d(logCtx+RETRY_AFTER_HEADER+" header found in response headers");

            Date retryDate;
            // getDate returns null when the value is not an HTTP date, e.g. a plain "120".
            if((retryDate=respHeaders.getDate(RETRY_AFTER_HEADER))==null){ // Not a date, check if it's seconds
                WFDLog.d(logCtx+RETRY_AFTER_HEADER+" header not an HTTP date, try to parse seconds");
                String delayParam=respHeaders.get(RETRY_AFTER_HEADER);
                if(delayParam!=null){ // Null check

                    try{
                        // Fractions and negatives parse too. "1.5" becomes 1500 ms; a negative
                        // value falls back to backoff.
                        retrySeconds=Double.parseDouble(delayParam);
                        WFDLog.d(logCtx+RETRY_AFTER_HEADER+" "+retrySeconds+" seconds");
                    }
                    catch(NumberFormatException e){ // Unparsable
                        retrySeconds=-1;
                        WFDLog.d(logCtx+"Failed to parse seconds, should fallback to exponential backoff now");
                    }
                }
            }
            else{ // Retry-After is a date

                String dateStr=new DateAndTimeFormatter().toISO8601UTC(retryDate.getTime(), true);
                WFDLog.d(logCtx+RETRY_AFTER_HEADER+" header is an HTTP date: "+dateStr);
                long currTime=System.currentTimeMillis(); // Get current time

                if(retryDate.compareTo(new Date(currTime))>0){ // Check if date is in the future or past

                    WFDLog.d(logCtx+"Date is in future, calculating delay time");
                    // Dividing by 1000.0 keeps the fraction: 90500 ms ahead gives 90.5.
                    retrySeconds=(retryDate.getTime()-currTime)/1000.0; // Date is in the future, calculate the delay
                }
                else{ // Date is in the past, set retrySeconds to 0 for immediate retry
                    // 0 still passes the >=0 check, so the header path is used with no wait.
                    retrySeconds=0;
                    WFDLog.d(logCtx+"Date is in the past, delay will be 0 seconds");
                }
            }
        }
    }
}
