package com.turbomanage.httpclient.android;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

/**
 * Stand-in: the Android client of basic-http-client is not served here. This is the served
 * BasicHttpClient with the members the app calls; a request that gets no response at all (it could
 * not connect) is tried up to maxRetries more times.
 */
public class AndroidHttpClient extends BasicHttpClient {

    private int maxRetries;

    public AndroidHttpClient(String baseUrl) {
        super(baseUrl);
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public HttpResponse execute(HttpRequest httpRequest) {
        HttpResponse response = super.execute(httpRequest);
        for (int retry = 0; response == null && retry < maxRetries; retry++) {
            response = super.execute(httpRequest);
        }
        return response;
    }
}
