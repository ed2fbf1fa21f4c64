/*
 * Computes a two-sum checksum over a copied byte window, then slides the window a byte at a time
 * without rescanning. computeChecksum must run first, since rollByte reads its window.
 */
package rsync;

import java.io.Serializable;

/**
 * Rolling checksum computed over a window of bytes.
 */
public class RollingChecksum implements Serializable, Cloneable, SerializableCloneable {
  protected int charOffset;
  protected int sumA, sumB;
  protected int position;
  protected int windowSize;
  protected byte[] window;

  public RollingChecksum() {
    this(0);
  }

  public RollingChecksum(int charOffset) {
    this.charOffset = charOffset;
    sumB = 0;
    sumA = 0;
    position = 0;
  }

  public void computeChecksum(byte[] buf, int off, int len) {
    window = new byte[len];
    System.arraycopy(buf, off, window, 0, len);

    reset();
    windowSize = window.length;
    int i;
    // Unrolled by four: each step adds what four passes of the tail loop would add to both sums;
    // the tail finishes the last bytes.
    for (i = 0; i < window.length - 4; i += 4) {
      sumB += 4 * (sumA + window[i]) + 3 * window[i + 1] + 2
          * window[i + 2] + window[i + 3] + 10 * charOffset;
      sumA += window[i] + window[i + 1] + window[i + 2] + window[i + 3] + 4
          * charOffset;
    }
    while (i < window.length) {
      sumA += window[i] + charOffset;
      sumB += sumA;
      i++;
    }
  }

  @Override
  public Object clone() {
    try {
      RollingChecksum copy = (RollingChecksum) super.clone();
      copy.window = window == null ? null : window.clone();
      return copy;
    } catch (CloneNotSupportedException cnse) {
      throw new Error();
    }
  }

  @Override
  public boolean equals(Object o){
    if (((RollingChecksum)o).sumA == sumA && ((RollingChecksum)o).sumB == sumB)
      return true;
    else
      return false;
  }

  public int getChecksum() {
    // Keeps sumA's low 16 bits and puts sumB's low 16 bits in the high half.
    return (sumA & 0xFFFF) | (sumB << 16);
  }

  public void reset() {
    position = 0;
    sumB = 0;
    sumA = 0;
    windowSize = 0;
  }

  public void rollByte(byte bt) {
    // The oldest byte was counted once in sumA and windowSize times in sumB; the new byte is added
    // as one tail-loop step.
    sumA -= window[position] + charOffset;
    sumB -= windowSize * (window[position] + charOffset);
    sumA += bt + charOffset;
    sumB += sumA;
    window[position] = bt;
    position++;
    if (position == windowSize)
      position = 0;
  }

}
