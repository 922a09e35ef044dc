package fm.synq.android.synqapi;

/**
 * Receives the outcome of a SynqAPI call: the parsed JSON reply, an API error sent as a 400 with
 * Code, Name, Summary and Message, or a failure of the transport or of the reply's parsing. Only
 * onSuccess must be written; the others do nothing unless overridden.
 */
public abstract class SynqResponseHandler {

    public abstract void onSuccess(Object response);

    public void onError(String code, String name, String summary, String message) {
    }

    public void onFailure(Exception e) {
    }
}
