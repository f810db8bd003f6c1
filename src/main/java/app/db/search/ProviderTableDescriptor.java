package app.db.search;

import app.provider.ContentContract;

/**
 * Base of the search results descriptor; it adds nothing to ContentContract.
 */
public abstract class ProviderTableDescriptor extends ContentContract {
}
