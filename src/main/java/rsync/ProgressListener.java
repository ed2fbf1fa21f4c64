/*
 * Callback receiving the running count of bytes read, as an int.
 */
package rsync;

public interface ProgressListener {

  public void onProgress (int bytesReadSoFar);

}
