package rsync;

import app.server.AppException;

/**
 * An simple implementation of a circular array of bytes.<br>
 * <br>
 * Assumptions and limitations:
 * <ul>
 *  <li>It is assumed that the oldest data resides at the lowest index.
 *  <li>It is NOT aware of timestamps to determine the most recent and oldest.
 *  <li>Supports only one primitive data type.
 *  <li>No objects.
 * </ul>
 */
public class CircularByteBuffer {
  /** The size of the array, which never changes */
  private int capacity;
  /** The physical attribute that holds the actual data. */
  private byte [] data;
  /** It is implied that the oldest data resides on the lowest index. */
  private int writePosition;
  /** Flag if data has been wrapped at least once. */
  private boolean full = false;

  public CircularByteBuffer (int size) throws AppException {
    if (size < 1)
      throw new AppException ("Size of a circular array must be greater than 0");

    this.capacity = size;
    this.data = new byte[size];
    this.writePosition = 0;
  }

  public CircularByteBuffer (int size, final byte[] initialData) throws AppException {
    this (size);

    int length = initialData.length;
    if (length > size)
      throw new AppException ("Data length of the circular array is greater than provided size.");

    System.arraycopy (initialData, 0, this.data, 0, length);
    // An exact fill counts as wrapped, so the next add overwrites index 0, the oldest byte.
    if (length == size) {
      this.writePosition = 0;
      this.full = true;
    }
    else
      this.writePosition = length;
  }

  /**
   * Only checks against capacity, not size(). On a buffer that is not full, indexes from size() to
   * capacity-1 return zero bytes.
   */
  public byte get (int index) {
    if (index >= capacity)
      throw new ArrayIndexOutOfBoundsException ("Index is greater than the array size");

    return this.data[physicalIndex(index)];
  }

  public byte []toArray () {
    byte[] results = new byte[size()];
    for (int i = 0; i < results.length; i++)
      results[i] = get (i);

    return results;
  }

  /**
   * @return the number of bytes currently in the array.
   */
  public int size() {
    return full ? capacity : writePosition;
  }

  /**
   * Once full, writePosition holds the oldest byte, so logical index 0 starts there. For capacity
   * 4 and writePosition 1, index 0 maps to 1 and index 3 maps to 4 - 4 = 0.
   */
  private int physicalIndex (int index) {
    if (!full) return index;

    return (writePosition + index < capacity) ?
      (writePosition + index) :
      ((writePosition + index) - capacity);
  }

  /**
   * Add something to the array.
   *
   * @param something The byte to add.
   */
  public void add (final byte something) {
    // Once full, each add overwrites the oldest byte and moves the logical start forward by one.
    this.data[writePosition] = something;
    writePosition++;
    if (writePosition >= capacity) {
      writePosition = 0;
      full = true;
    }
  }

  public void clear() {
    // Allocates a fresh zeroed array rather than reusing the old one.
    this.data = new byte[capacity];
    full = false;
    writePosition = 0;
  }
}
