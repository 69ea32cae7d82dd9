/*
 * Sends one JSON POST per call and returns the JSON reply as a map. The parameter map is
 * serialised with Gson into a UTF-8 JSON body, any given headers are added, and a new client is
 * created and closed for every request. Status 200 leads to reading the body, while 404, any other
 * status and I/O errors all become an HTTPException. Callers therefore only ever see an unchecked
 * exception, never an IOException.
 */
package net.calrotia.demo.wallet.http;

import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpStatus;
import com.belladati.httpclientandroidlib.client.methods.CloseableHttpResponse;
import com.belladati.httpclientandroidlib.client.methods.HttpPost;
import com.belladati.httpclientandroidlib.entity.ContentType;
import com.belladati.httpclientandroidlib.entity.StringEntity;
import com.belladati.httpclientandroidlib.impl.client.CloseableHttpClient;
import com.belladati.httpclientandroidlib.impl.client.HttpClients;
import com.belladati.httpclientandroidlib.message.BasicHeader;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.calrotia.demo.wallet.exception.HTTPException;

class HttpClient {

    /**
     * Delegates with null headers, which is what makes the header loop below add nothing.
     */
    static Map<String,Object> getJsonContentHTTP(URI uri, Map<String,Object> parameters) {
        return getJsonContentHTTP(uri, null,parameters);
    }

    static Map<String,Object> getJsonContentHTTP(URI uri, Map<String,String> headers, Map<String,Object> parameters) {

        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
            Gson gson = new Gson();
            HttpPost post = new HttpPost(uri);

            if(headers!=null) {
                for(String key:headers.keySet()) {
                    post.addHeader(new BasicHeader(key, headers.get(key)));
                }
            }
            post.setEntity(new StringEntity(gson.toJson(parameters), ContentType.create("application/json", "UTF-8")));

            response = httpClient.execute(post);
            HttpEntity responseEntity = response.getEntity();

            // Only 200 goes on to read the body; a 302 or a 500, for example, both end up as a
            // Server error.
            switch(response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                // Normal
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new HTTPException(HTTPException.NotFound);
            default:
                throw new HTTPException(HTTPException.Server);
            }

            StringBuilder responseString = new StringBuilder();
            if (responseEntity != null) {
                // Lines are joined with no separator; for JSON this only removes whitespace
                // between tokens, because a JSON string cannot hold a raw line break.
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while((line = br.readLine()) != null) {
                    responseString.append(line);
                }
            }
            post.abort();
            // With no entity the string is empty and Gson returns null rather than an empty map.
            // Gson parses every JSON number as Double, which is why JsonData reads numbers with
            // getDouble.
            return gson.fromJson(responseString.toString(),HashMap.class);
        } catch (IOException e) {
            // Any IOException, from connecting as well as from reading, is reported with the
            // single Network message.
            throw new HTTPException(HTTPException.Network);
        } finally {
            // Runs on every exit path, including the HTTPException throws above; close errors are
            // only printed so they never replace the result or the thrown exception.
            try {
                if (response != null) {
                    response.close();
                }
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
