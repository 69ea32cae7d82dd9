/*
 * Builds the request bodies for the wallet's payment, remittance, identity, checkout and
 * credential calls and posts them asynchronously. Each public method fills a new parameter map,
 * appends its endpoint path to the base URL and hands off to one of two postCall variants, each of
 * which starts a new thread per call. That thread runs HttpClient's blocking POST and calls the
 * handler's success with the reply wrapped in JsonData, or failed with the exception. Handlers are
 * therefore called on the background thread, so any UI work must be posted back to the main
 * thread.
 */
package net.calrotia.demo.wallet.http;

import com.belladati.httpclientandroidlib.client.utils.URIBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest {

    /**
     * The payments server; the system property wallet.server.url points it elsewhere, such as at
     * the stand-in server on this machine.
     */
    private final String _restURL = System.getProperty("wallet.server.url", "http://api.payments.example:8080");

    /**
     * <p>Constructs the HttpRequest for Payment request</p>
     */
    public void paymentRequest(String merchantId, Double price,final HttpResponseHandler httpResponseHandler) {
        // The price goes out as a string: 12.5 becomes "12.5", and a null price becomes "null"
        // because String.valueOf takes the Object overload. The merchant name, type, unit and
        // format are fixed here.
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("merchantId",merchantId);
        parameters.put("merchantName","Mobile POS");
        parameters.put("merchantType","android");
        // The unit here has a trailing space, unlike the "$" that remittanceConfirm sends.
        parameters.put("unit","$ ");
        parameters.put("format","%.2f");
        parameters.put("price", String.valueOf(price));
        postCall(_restURL + "/request/payment",parameters,httpResponseHandler);
    }

    /**
     * The merchant type comes from the caller here, not the fixed "android" that paymentRequest
     * sends.
     */
    public void paymentCancel(String merchantId, String merchantType, String hashedCode,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("merchantId",merchantId);
        parameters.put("merchantType",merchantType);
        parameters.put("hashedCode",hashedCode);
        postCall(_restURL + "/cancel/payment",parameters,httpResponseHandler);
    }

    public void paymentConfirm(String merchantId, String merchantType,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("merchantId",merchantId);
        parameters.put("merchantType",merchantType);
        postCall(_restURL + "/confirm/payment",parameters,httpResponseHandler);
    }

    public void paymentDismiss(String merchantId, String merchantType,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("merchantId",merchantId);
        parameters.put("merchantType",merchantType);
        postCall(_restURL + "/dismiss/payment",parameters,httpResponseHandler);
    }

    /**
     * Only the username is sent; whatever the server returns is handed to the handler unchanged.
     */
    public void remittanceRequest(String username,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("username",username);
        postCall(_restURL + "/request/remittance",parameters,httpResponseHandler);
    }

    /**
     * Uses the same price-as-string encoding as paymentRequest, so 7.0 is sent as "7.0", with the
     * unit "$" and no trailing space.
     */
    public void remittanceConfirm(String transactionId, String customerId, Double price, final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("transactionId",transactionId);
        parameters.put("customerId",customerId);
        parameters.put("unit","$");
        parameters.put("format","%.2f");
        parameters.put("price", String.valueOf(price));
        postCall(_restURL + "/confirm/remittance",parameters,httpResponseHandler);
    }

    public void remittanceCancel(String transactionId, String customerId, final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<>();
        parameters.put("transactionId",transactionId);
        parameters.put("customerId",customerId);
        postCall(_restURL + "/cancel/remittance",parameters,httpResponseHandler);
    }

    /**
     * Gson writes the list of customer ids as a JSON array under the key list, so ids a and b go
     * out as ["a","b"].
     */
    public void remittanceReject(String hashedCode, List<String> customerIds, final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<>();
        parameters.put("hashedCode",hashedCode);
        parameters.put("list",customerIds);
        postCall(_restURL + "/reject/remittance",parameters,httpResponseHandler);
    }

    public void remittanceDismiss(String transactionId, String customerId, final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<>();
        parameters.put("transactionId",transactionId);
        parameters.put("customerId",customerId);
        postCall(_restURL + "/dismiss/remittance",parameters,httpResponseHandler);
    }

    /**
     * The department is fixed; only the id and the name come from the caller.
     */
    public void identityRequest(String policeId, String policeName,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("policeId",policeId);
        parameters.put("policeName",policeName);
        parameters.put("policeDepartment","Traffic Division");
        postCall(_restURL + "/request/identity",parameters,httpResponseHandler);
    }

    public void identityConfirm(String policeId, String username,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("policeId",policeId);
        parameters.put("username",username);
        postCall(_restURL + "/confirm/identity",parameters,httpResponseHandler);
    }

    public void identityCancel(String policeId, String hashedCode,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("policeId",policeId);
        parameters.put("hashedCode",hashedCode);
        postCall(_restURL + "/cancel/identity",parameters,httpResponseHandler);
    }

    public void identityDismiss(String policeId,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("policeId",policeId);
        postCall(_restURL + "/dismiss/identity",parameters,httpResponseHandler);
    }

    /**
     * The three strings are sent unchanged as code, hash and username, with no headers.
     */
    public void checkout(String code,String hash,String username,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("code",code);
        parameters.put("hash",hash);
        parameters.put("username",username);
        postCall(_restURL + "/checkout",parameters,httpResponseHandler);
    }

    /**
     * The session id becomes the last path segment instead of a cookie, so session abc posts to
     * /dismiss/abc. It is not escaped, so an id with characters that are illegal in a URI makes
     * URIBuilder throw, and the handler's failed is called.
     */
    public void credentialDismiss(String uuid,String sessionId,final HttpResponseHandler httpResponseHandler) {
        Map<String,Object> parameters = new HashMap();
        parameters.put("uuid",uuid);
        postCall(_restURL + "/dismiss/" + sessionId,parameters,httpResponseHandler);
    }

    /**
     * This call and authenticationConfirm are the only ones that send headers: a JSESSIONID cookie
     * built from sessionId (abc gives "JSESSIONID=abc;") and an explicit JSON Content-Type.
     */
    public void registrationConfirm(String uuid,String sessionId,String code,String hash,String cryptogram,final HttpResponseHandler httpResponseHandler) {
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type","application/json;charset=UTF-8");
        headers.put("Cookie","JSESSIONID=" + sessionId + ";");
        Map<String,Object> parameters = new HashMap<>();
        parameters.put("uuid",uuid);
        parameters.put("code", code);
        parameters.put("hash",hash);
        parameters.put("cryptogram",cryptogram);
        postCall(_restURL + "/confirm/registration",headers,parameters,httpResponseHandler);
    }

    /**
     * Same headers and body as registrationConfirm; only the endpoint differs.
     */
    public void authenticationConfirm(String uuid,String sessionId,String code,String hash,String cryptogram,final HttpResponseHandler httpResponseHandler) {
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type","application/json;charset=UTF-8");
        headers.put("Cookie","JSESSIONID=" + sessionId + ";");
        Map<String,Object> parameters = new HashMap<>();
        parameters.put("uuid",uuid);
        parameters.put("code", code);
        parameters.put("hash",hash);
        parameters.put("cryptogram",cryptogram);
        postCall(_restURL + "/confirm/authentication",headers,parameters,httpResponseHandler);
    }

    /**
     * Starts one thread per call and returns at once. Because success is called inside the try, an
     * exception thrown by the handler's own success is then passed to its failed as well.
     */
    private void postCall(final String restUrlString, final Map<String,Object> parameters,final HttpResponseHandler httpResponseHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // URIBuilder and build can throw URISyntaxException for a malformed URL, and
                    // that exception also reaches failed.
                    URIBuilder uriBuilder = new URIBuilder(restUrlString);
                    JsonData responseData = new JsonData(HttpClient.getJsonContentHTTP(uriBuilder.build(), parameters));
                    httpResponseHandler.success(responseData);
                } catch (Exception exception) {
                    httpResponseHandler.failed(exception);
                }
            }
        }).start();
    }

    /**
     * Same flow as the other variant, except that the caller's headers are passed through to
     * HttpClient.
     */
    private void postCall(final String restUrlString, final Map<String,String> headers, final Map<String,Object> parameters,final HttpResponseHandler httpResponseHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URIBuilder uriBuilder = new URIBuilder(restUrlString);
                    JsonData responseData = new JsonData(HttpClient.getJsonContentHTTP(uriBuilder.build(), headers, parameters));
                    httpResponseHandler.success(responseData);
                } catch (Exception exception) {
                    httpResponseHandler.failed(exception);
                }
            }
        }).start();
    }
}
