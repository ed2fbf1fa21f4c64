package imaging;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;

import org.junit.Test;

import checkbox.CheckBoxList;
import ui.table.SortableTable;

public class SwingWidgetsTest {

	static {
		// Set in a static block so it applies before any test touches AWT, since the toolkit reads
		// this property when it starts.
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	public void pngDotWriterWritesOneTransparentPixelPng() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngDotWriter.writeDotPng(out);
		byte[] png = out.toByteArray();
		// Every PNG file begins with the signature bytes 0x89 'P' 'N' 'G'.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(1, image.getWidth());
		assertEquals(1, image.getHeight());
		assertTrue(image.getColorModel().hasAlpha());
	}

	/**
	 * The subclass reaches the protected tableModel to add rows and installs the header listener
	 * that sorts on a double-click.
	 */
	static class NamesTable extends SortableTable {
		NamesTable() {
			super(new ArrayList<>(Arrays.asList("Name", "Size")));
			installHeaderListener();
		}

		void add(String name, String size) {
			tableModel.addRow(new Object[] {name, size});
		}
	}

	@Test
	public void sortableTableStripesRowsAndSortsOnHeaderDoubleClick() {
		NamesTable table = new NamesTable();
		table.add("pear", "2");
		table.add("apple", "1");
		table.add("fig", "3");
		assertFalse(table.isCellEditable(0, 0));

		Component even = table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
		// Even rows get the stripe colour and odd rows white; selection below overrides both.
		assertEquals(new Color(221, 221, 255), even.getBackground());
		Component odd = table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0);
		assertEquals(Color.WHITE, odd.getBackground());
		table.setRowSelectionInterval(2, 2);
		Component selected = table.prepareRenderer(table.getCellRenderer(2, 0), 2, 0);
		assertEquals(new Color(170, 170, 225), selected.getBackground());

		clickFirstHeader(table);
		assertEquals("apple", table.getValueAt(0, 0));
		assertEquals("fig", table.getValueAt(1, 0));
		assertEquals("pear", table.getValueAt(2, 0));
		assertEquals("Name" + table.ascendingMark, table.getColumnModel().getColumn(0).getHeaderValue());
		assertEquals("Size", table.getColumnModel().getColumn(1).getHeaderValue());
	}

	/** Double-clicks the header of the first on-screen column, which sorts by it. */
	private static void clickFirstHeader(SortableTable table) {
		// Headless, nothing lays out the header, so sizes are set by hand; column 0 then spans x 0
		// to 100.
		table.getTableHeader().setSize(200, 20);
		table.getColumnModel().getColumn(0).setWidth(100);
		table.getColumnModel().getColumn(1).setWidth(100);
		// A click count of 2 at x 10 lands in the first on-screen column.
		table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
				0, 0, 10, 5, 2, false, MouseEvent.BUTTON1));
	}

	@Test
	public void sortMarkFollowsAMovedColumn() {
		NamesTable table = new NamesTable();
		table.add("pear", "2");
		table.add("apple", "1");
		// Column 1 is moved to the front, so on-screen column 0 shows Size; the sort and its mark
		// must follow that column.
		table.moveColumn(1, 0);
		clickFirstHeader(table);
		assertEquals("1", table.getValueAt(0, 0));
		assertEquals("Size" + table.ascendingMark, table.getColumnModel().getColumn(0).getHeaderValue());
		assertEquals("Name", table.getColumnModel().getColumn(1).getHeaderValue());
	}

	@Test
	public void checkBoxListTogglesTheClickedItem() {
		JCheckBox first = new JCheckBox("one");
		JCheckBox second = new JCheckBox("two", true);
		CheckBoxList<JCheckBox> list = new CheckBoxList<>(new Vector<>(Arrays.asList(first, second)));
		list.setSize(200, 200);
		// Two pixels into row 1 so the press hits the second item.
		int y = list.getCellBounds(1, 1).y + 2;
		MouseEvent press = new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1);
		// BasicListUI's own handler needs a display, so call the list's toggling listener only
		MouseListener toggle = Arrays.stream(list.getMouseListeners())
				.filter(l -> l.getClass().getName().startsWith("checkbox.CheckBoxList$")).findFirst().get();
		toggle.mousePressed(press);
		// Only the clicked item changes: second goes from true to false and first stays false.
		assertFalse(second.isSelected());
		assertFalse(first.isSelected());
		toggle.mousePressed(press);
		assertTrue(second.isSelected());
	}
}
