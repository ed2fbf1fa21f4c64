/*
 * Callbacks for sync events, each carrying one block index, file, length or offset; onComplete
 * carries none.
 */
package rsync;

import java.io.File;

public interface SyncListener {
  public void onServerBlock (int i);

  public void onClientBlock (int i);

  public void onFile (File f);

  public void onLength (long l);

  public void onFileOffset (long l);

  public void onComplete();

  public void onMatchBlock (int i);

  public void onMatchOffset (long l);

}
