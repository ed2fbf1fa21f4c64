/*
 * Shows a list whose elements are themselves JCheckBox objects. The renderer styles each element
 * and hands it back, and a mouse listener toggles the element under a press, so the checked state
 * lives in the model's check boxes rather than in list selection. Both constructors run initialize
 * to install the renderer and the listener.
 */
package checkbox;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * This class provides mechanism to add checkboxes to list items.
 */

public class CheckBoxList<E> extends JList<E> {

  // Renders each check box with the list's selected or non-selected
  // background and foreground colors.
  protected class CheckBoxRenderer implements ListCellRenderer<Object> {
    public Component getListCellRendererComponent( JList<?> list,
            Object value, int index, boolean isSelected, boolean cellHasFocus) {

      // Every model element must be a JCheckBox or this cast fails; the same object is returned,
      // so its own selected state is what shows.
      JCheckBox checkbox = (JCheckBox)value;

      // Colors come from this enclosing list, not from the list argument.
      checkbox.setBackground(isSelected ? getSelectionBackground()
	                                    : getBackground());
      checkbox.setForeground(isSelected ? getSelectionForeground()
		                                    : getForeground());
      checkbox.setEnabled(isEnabled());
      checkbox.setFont(getFont());
      checkbox.setFocusPainted(false);
      checkbox.setBorderPainted(true);
      checkbox.setBorder(isSelected ?
	                       UIManager.getBorder("List.focusCellHighlightBorder") :
		                     emptyBorder);
      return checkbox;
    }
  }

  /**
   * One-pixel padding shared by all instances and used for rows that are not selected.
   */
  protected static Border emptyBorder = new EmptyBorder( 1, 1, 1, 1 );

  public CheckBoxList() {
    super() ;
    initialize() ;
  }
  
  public CheckBoxList( Vector<? extends E> listData) {
    super(listData);
    initialize() ;
  }
  
  private void initialize(){
    setCellRenderer(new CheckBoxRenderer());
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // A press below the last row maps to the nearest cell; -1 only comes back when the list is
        // empty.
        int index = locationToIndex(e.getPoint());

        if (index != -1) {
          JCheckBox checkbox = (JCheckBox)getModel().getElementAt(index);
          checkbox.setSelected(!checkbox.isSelected());
          repaint();
        }
      }
    });
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }
}
