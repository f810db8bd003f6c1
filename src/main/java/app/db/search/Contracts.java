/*
 * Holds the shared watchlist contract, which maps the "watchlists" uri path to its database table.
 */
package app.db.search;

public class Contracts {
    public static WatchlistContract watchlist = new WatchlistContract();

    public static class WatchlistContract extends TableContract {
        @Override
        public String getPath() {
            return "watchlists";
        }

        @Override
        public String getTableName() {
            return "elsatro_watchlist";
        }
    }
}
