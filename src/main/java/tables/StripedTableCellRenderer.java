/*
 * Renders table cells with alternating even and odd row colors and a separate selection color,
 * passing Component values through unchanged and showing Icon values as icons without text. A row
 * found in markedRows gets a horizontal line drawn across its text when painted.
 */
package tables;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class StripedTableCellRenderer extends DefaultTableCellRenderer {

    protected Color evenColor;
    protected Color oddColor;
    protected Color selectionColor;
    protected boolean rowMarked;

    /**
     * Starts empty; entries are row indexes exactly as passed to the renderer.
     */
    protected HashSet<Integer> markedRows;

    public StripedTableCellRenderer(Color evenColor, Color oddColor, Color selectionColor) {
        this.evenColor = evenColor;
        this.oddColor = oddColor;
        this.selectionColor = selectionColor;
        markedRows = new HashSet<>();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Check if the object is a component
        if (value instanceof Component) {
            return (Component) value;
        }
        Component retVal = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Icon) {
            ((JLabel) retVal).setIcon((Icon) value);
            ((JLabel) retVal).setText("");
        } else {
            ((JLabel) retVal).setIcon(null);
        }
        // Kept in a field because the same renderer component is configured and then painted for
        // each cell, so paintComponent sees the flag of the cell just set up.
        rowMarked = isRowMarked(row);
        if (!isSelected) {
            // Row 0 takes evenColor, row 1 oddColor, and so on.
            if (row % 2 == 0) {
                retVal.setBackground(evenColor);
            } else {
                retVal.setBackground(oddColor);
            }
        } else {
            retVal.setBackground(selectionColor);
        }
        return retVal;
    }

    private boolean isRowMarked(int row) {
        return markedRows.contains(new Integer(row));
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (!rowMarked) {
            return;
        }
        String dataText = getText();
        if (dataText.length() > 0) {
            FontMetrics fm = g.getFontMetrics();
            // The line sits 8 pixels down and stops at the text width or at the right inset edge,
            // whichever is shorter.
            g.drawLine(getInsets().left, 8, Math.min(fm.stringWidth(dataText), getBounds().width - getInsets().right), 8);
        }
    }
}
