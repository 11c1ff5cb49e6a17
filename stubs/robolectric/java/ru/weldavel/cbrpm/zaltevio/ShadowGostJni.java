// Stand-in for the native library gostjni (not to be had), as a Robolectric shadow of the
// unchanged GostJni declarations: the request goes out through the JDK's HTTP client. GOST TLS
// with the user's key as client certificate is not done here; the user handle is not used.
package ru.weldavel.cbrpm.zaltevio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

@Implements(value = GostJni.class, isInAndroidSdk = false)
public class ShadowGostJni {
    /* The client's state, made on the first request and ended by deinit */
    private static HttpClient client;

    private static synchronized HttpClient client() {
        if (client == null) {
            client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        }
        return client;
    }

    /**
     * Sends the request with the given method, "Name: value" headers and body; answers the status
     * code, the reply's headers as "Name: value" lines and its body. A request that cannot be made
     * answers status -1.
     */
    @Implementation
    protected static CbrpmResult<Map<String, Object>> getUrl(long userId, String link, String[] headers,
                                                             String method, String body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(link)).method(
                    method == null ? "GET" : method,
                    body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            for (String header : headers == null ? new String[0] : headers) {
                int colon = header.indexOf(':');
                request.header(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            HttpResponse<String> response = client().send(request.build(), HttpResponse.BodyHandlers.ofString());
            StringBuilder replyHeaders = new StringBuilder();
            for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
                for (String value : header.getValue()) {
                    replyHeaders.append(header.getKey()).append(": ").append(value).append('\n');
                }
            }
            return CbrpmResult.createResult(0, response.statusCode(), replyHeaders.toString(), response.body());
        } catch (Exception e) {
            return CbrpmResult.createResult(-1, 0, null, e.getMessage());
        }
    }

    @Implementation
    protected static synchronized void deinit() {
        client = null;
    }
}
