package app.db.search;

import app.provider.ContentContract;

/**
 * Base of the watchlist contract; it adds nothing to ContentContract.
 */
public abstract class TableContract extends ContentContract {
}
