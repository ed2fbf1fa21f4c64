/*
 * Pairs a block's rolling checksum with a 16-byte strong checksum; setStrongChecksum copies
 * exactly the first 16 input bytes.
 */
package rsync;

import java.io.Serializable;

import util.HexUtils;

public class BlockChecksum implements Serializable {
  int rollingChecksum = 0;
  byte[] strongChecksum = new byte[16];

  void setStrongChecksum(byte[] input) {
    System.arraycopy(input, 0, strongChecksum, 0, 16);
  }

  @Override
  public String toString() {
    return "rolling: " + rollingChecksum + ", strong: " + HexUtils.toHex(strongChecksum);
  }

}
