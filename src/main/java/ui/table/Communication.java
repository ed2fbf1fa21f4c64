package ui.table;

/**
 * Link from a table to its owner.
 */
public interface Communication {
}
