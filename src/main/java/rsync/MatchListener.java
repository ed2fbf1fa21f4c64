/*
 * Callback for a reported match, passed three int values.
 */
package rsync;

public interface MatchListener {

  public void onMatch(int i, int matched, int offset);

}
