/*
 * Receives the outcome of a server call as a response object, an error, and a status code.
 */
package app.account;

public interface ResponseCallback {
    void onResult(Object obj, Exception err, int statusCode);
}
