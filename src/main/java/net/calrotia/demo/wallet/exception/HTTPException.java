/*
 * Unchecked exception for HTTP failures; the three constants are the messages HttpClient uses for
 * network, not-found and server errors.
 */
package net.calrotia.demo.wallet.exception;

@SuppressWarnings("UnusedDeclaration")
public class HTTPException extends RuntimeException {

    public static final String Network  = "Network Error";
    public static final String NotFound = "Not Found Data ";
    public static final String Server   = "Server Error";

    public HTTPException(String message) {
        super(message);
    }
}
