/*
 * Callbacks that HttpRequest invokes on its worker thread with either the parsed reply or the
 * exception.
 */
package net.calrotia.demo.wallet.http;

public interface HttpResponseHandler {
    void success(JsonData responseData);
    void failed(Exception exception);
}
