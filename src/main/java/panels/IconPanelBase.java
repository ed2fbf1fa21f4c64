package panels;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Base of the small cards that draw an icon over a light gradient background; subclasses paint the icon.
 */
public class IconPanelBase extends JPanel
{
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(new GradientPaint(0, 0, Color.white, 0, getHeight(), new Color(0xE8, 0xEE, 0xF6)));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}
