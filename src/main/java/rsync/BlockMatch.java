/*
 * Records whether and where one server block, identified by its strong checksum, matched a client
 * block; instances sort by server block index.
 */
package rsync;

import util.HexUtils;

public class BlockMatch implements Comparable {
  byte[] strongChecksum;
  int serverBlockIndex = -1;
  /**
   * The defaults -1 and -2 differ, so a fresh block's two indices never compare equal.
   */
  int clientBlockIndex = -2;
  boolean matched = false;
  long startOffset = -1;
  long endOffset = 0;
  int length = 0;

  /**
   * Orders blocks by their server block index.
   */
  public int compareByServerIndex (BlockMatch target) {
    if (target.serverBlockIndex == this.serverBlockIndex)
      return 0;

    return (this.serverBlockIndex > target.serverBlockIndex) ? 1  : -1;
  }

  public boolean isExactMatch() {
    return (this.matched && this.serverBlockIndex == this.clientBlockIndex);
  }

  public boolean isMatch() {
    return this.matched;
  }

  @Override
  public String toString() {
    return "ServerBlockIndex: " + this.serverBlockIndex
      + ", clientBlockIndex: " + this.clientBlockIndex
      + ", starts at: " + this.startOffset
      + ", length: " + this.length
      + ", " + ((this.matched) ? "MATCH" : "NOMATCH") + ", " + HexUtils.toHex (strongChecksum);
  }

  /**
   * Clears the match state but keeps serverBlockIndex, strongChecksum and endOffset.
   */
  public void reset() {
    this.matched = false;
    this.startOffset = -1;
    this.length = 0;
    this.clientBlockIndex = -2;
  }

  @Override
  public int compareTo(Object other) {
    // Throws ClassCastException if other is not a BlockMatch.
    return this.compareByServerIndex ((BlockMatch) other);
  }
}
