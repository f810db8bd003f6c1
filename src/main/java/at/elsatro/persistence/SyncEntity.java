/*
 * Base state for entities that ContentRepository writes: a row id, three integer status codes and
 * the entity's URI kept as a string.
 */
package at.elsatro.persistence;

import android.net.Uri;

public abstract class SyncEntity {
    protected int _id;
    protected int httpStatus;
    protected int restMethod;
    protected int transactionalState;
    protected String uri;

    /**
     * Parses the stored string on every call; Uri.parse throws on null, so setContentUri must run
     * before this is used, for example by ContentRepository.deleteWhere.
     */
    public Uri getContentUri() {
        return Uri.parse(uri);
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getRestMethod() {
        return restMethod;
    }

    public int getTransactionalState() {
        return transactionalState;
    }

    public int get_id() {
        return _id;
    }

    public void setContentUri(String uri) {
        this.uri = uri;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setRestMethod(int restMethod) {
        this.restMethod = restMethod;
    }

    public void setTransactionalState(int transactionalState) {
        this.transactionalState = transactionalState;
    }

    public void set_id(int _id) {
        this._id = _id;
    }
}
