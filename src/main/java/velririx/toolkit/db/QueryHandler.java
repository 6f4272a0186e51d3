package velririx.toolkit.db;

/**
 * Told by a {@link DatabaseCursorHandler} on its handler's thread before the query runs and after
 * its rows are read.
 */
public abstract class QueryHandler {
    public void onQueryStart() {
    }

    public abstract void onQueryEnd();
}
