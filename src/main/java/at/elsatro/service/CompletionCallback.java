package at.elsatro.service;

/**
 * Callback that receives a result object and an exception when work completes.
 */
public interface CompletionCallback {

    void onCompleted(Object result, Exception error);

}
