/*
 * Marker combining Serializable and Cloneable, declaring no methods.
 */
package rsync;

import java.io.Serializable;

public interface SerializableCloneable extends Serializable, Cloneable { }
