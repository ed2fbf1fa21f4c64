/*
 * Provides a read-only Swing table whose rows live in the rows vector handed to a
 * DefaultTableModel, with columns named from the constructor list. sortByColumn reorders that
 * vector in place with a column comparator, marks the sorted header and refreshes the UI. A double
 * click on a header triggers it once installHeaderListener has run. Cells draw through one shared
 * striped renderer unless useCustomRenderer is off, and with autoAddRow set a blank row is
 * appended when editing stops on the last row.
 */
package ui.table;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import tables.StripedTableCellRenderer;

public class SortableTable extends JTable{
    public final String ascendingMark = " " + '\u2193';
    public final String descendingMark = " " + '\u2191';
    protected Color highlightColor = new Color(221, 221, 255);
    protected Color backgroundColor = Color.WHITE;
    protected Color borderColor = new Color(170, 170, 225);  
    protected boolean autoAddRow = false;

    protected StripedTableCellRenderer cellRenderer = null;
    /**
     * One Vector per row, given to the model as its data; sorting reorders this object itself.
     */
    protected Vector rows;
    protected Vector columnNames;
    protected HashSet columnSet;
    
    protected DefaultTableModel tableModel;
  
    protected boolean 
          useCustomRenderer = true
        , sortEnabled = false
        ;
    
    protected Communication communication = null;
    
    protected SortableTable(ArrayList names) {
        super();
   
        initModel(names);   
    }
    /**
     * The new row holds one null cell per view column.
     */
    public void addEmptyRow() {
        String[] sData = new String[getColumnCount()];
        tableModel.addRow(sData);
    }
    /**
     * Orders two cell values as Strings, with nulls last: null against "a" gives 1, so the null
     * row sorts after it. Non-String cells are logged and count as equal, and the stable sort then
     * keeps their order.
     */
    protected int compareValues(Object row1, Object row2, int column) {
        // At some point, /if/ required, use object specific comparator
        
        try {
            if(row1 ==  null && row2 == null )
                return 0;
            
            if(row1 == null)
                return 1;
            
            if(row2 == null)
                return -1;
            
            return ((String)row1).compareTo((String)row2);
        } catch (ClassCastException cce) {
            LoggingFW.log(40000,       this, "The objects being compared are not string"); 
            return 0;            
        }
    }
    

    /**
     * Vector rows compare by their cell at the model column, and o2 is taken to be a Vector
     * whenever o1 is. Plain Strings compare directly; anything else counts as equal.
     */
    protected Comparator getColumnComparator(final int column) {
        
        // Make copy of method parameters if you want them used inside an 
        // inner class.
        final int fColumn = column;
        
        return new Comparator(){
            public int compare(Object o1, Object o2) {
                if(o1 instanceof Vector) 
                    return compareValues(((Vector)o1).get(fColumn), ((Vector)o2).get(fColumn), fColumn);
                
                 if(o1 instanceof String && o2 instanceof String)                    
                     return ((String)o1).compareTo((String)o2);
                 
                 return 0;
            }
        };
    }

    public boolean isCellEditable(int row,int column) {
        return false;
    }
    /**
     * Widths apply to the first min(column count, array length) columns. As percentages they scale
     * the current width with integer division: at 800 pixels, 25 gives 200. Before layout the
     * width is 0, so every percentage then yields 0.
     */
    protected void applyColumnWidths(int[] cWidth, boolean isPercent) {
        final int columnCount = getColumnModel().getColumnCount(); 
        
        for(int i = 0; i < columnCount && i < cWidth.length; i++) {  
            TableColumn currentColumn = getColumnModel().getColumn(i);  
            if(isPercent) {
                int w = (this.getWidth() * cWidth[i]) /100;
                currentColumn.setPreferredWidth(w);
            } else {
                currentColumn.setPreferredWidth(cWidth[i]);
            }                
        }

    }

    /**
     * When the last row was selected as editing stopped, a blank row is appended and selected so
     * entry can go on there.
     */
    public void editingStopped(ChangeEvent e) {
        super.editingStopped(e);        
        
        if(autoAddRow) {
            int lastSelectedRow = getSelectedRow();
            if(lastSelectedRow == getRowCount() - 1) {
                addEmptyRow();
                setRowSelectionInterval(lastSelectedRow + 1, lastSelectedRow + 1);
            }
        }
    }       
    /**
     * Returns one renderer instance for every cell, built with the highlight and border colors on
     * first use.
     */
    public TableCellRenderer getCellRenderer(int row, int column) { 
        if (useCustomRenderer) {
            if (cellRenderer == null) {
                cellRenderer = new StripedTableCellRenderer(highlightColor, Color.WHITE, borderColor);
            }
            return cellRenderer;
        }
        return super.getCellRenderer(row, column);
    }                
    /**
     * Rebuilds every header from the model's column name, which clears any earlier mark. Each view
     * index is converted to its model index first, so the mark follows a column that has been
     * dragged. The ascending mark is always used.
     */
    protected void markSortedColumn(int column) {
        
        for (int i = 0; i < getColumnCount(); i++) {
            String colHeader = tableModel.getColumnName(convertColumnIndexToModel(i));
            if (convertColumnIndexToModel(i) == column) {
                getColumnModel().getColumn(i).setHeaderValue(colHeader + ascendingMark);
            } else {
                getColumnModel().getColumn(i).setHeaderValue(colHeader);
            }
        }
    }        
    /**
     * Only double clicks on a column sort; a click past the last column gives view index -1, which
     * converts to -1 and is ignored.
     */
    protected void installHeaderListener() {
        MouseAdapter listMouseListener = new MouseAdapter() {
           public void mouseClicked(MouseEvent e) {
              TableColumnModel columnModel = getColumnModel();
              int viewColumn = columnModel.getColumnIndexAtX(e.getX());
              int column = convertColumnIndexToModel(viewColumn);
              if (e.getClickCount() == 2 && column != -1) {
                    int shiftPressed = e.getModifiers()&KeyEvent.SHIFT_MASK;
                    boolean ascending = (shiftPressed == 0);
                    sortByColumn(column);
                
              }
           }
        };
        JTableHeader th = getTableHeader();
        th.addMouseListener(listMouseListener);        
    }     
    /**
     * Sorts a copy with Arrays.sort, which is stable for objects, then refills the rows vector
     * itself instead of replacing it; updateUI then repaints.
     */
    protected void sortByColumn(int column) {
        
        Object oArray[] = rows.toArray();
        Arrays.sort(oArray, getColumnComparator(column));
        
        rows.clear();
        rows.addAll(Arrays.asList(oArray));        
        
        markSortedColumn(column);
        updateUI();    
    }            
    /**
     * Builds the row and name vectors, installs a new DefaultTableModel over them, then adds each
     * name as a column. Each name must be a String, or the cast throws ClassCastException.
     */
    protected void initModel(ArrayList names) {
        rows = new Vector();
        columnNames = new Vector();     
        columnSet = new HashSet(11);
        
        tableModel = new DefaultTableModel( rows, columnNames);
        setModel(tableModel);
   
        if (names == null)
            return;
        
        for (int i = 0; i < names.size(); i++) {
            tableModel.addColumn((String) names.get(i));
        }
    }  
}
