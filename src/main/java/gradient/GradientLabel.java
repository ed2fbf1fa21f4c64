/*
 * Paints a label over a diagonal gradient from startColor to endColor, with a strip in startColor
 * along its bottom edge, then lets JLabel draw the text on top.
 */
package gradient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * Label painted with a gradient background and a bottom line.
 */
public class GradientLabel extends javax.swing.JLabel {

    Color startColor;
    Color endColor;
    
    public GradientLabel() {
        // By default, start with dark blue and fade into the background color
        startColor = new Color( 0, 0, 128 ) ;
        // Captured once at construction, so later background changes do not alter the fade.
        endColor = getBackground();
        setForeground(Color.WHITE);
        setVerticalTextPosition(JLabel.TOP);
    }

    public void paint( final Graphics g) {
        Graphics2D g2= (Graphics2D)g;
    
        Rectangle area= getVisibleRect();
        
        Paint oldPaint= g2.getPaint();
        GradientPaint gradient= new GradientPaint(area.x, area.y, startColor, 
                (int)area.getWidth(), (int)area.getHeight(), endColor);
    
        g2.setPaint(gradient);
        g2.fill(area);
        // Restores the caller's paint before the next fill.
        g2.setPaint(oldPaint);
        
        // Draw the bottom line 
        Rectangle bLine = new Rectangle( area.x, (int) area.getHeight() - 2, 
                    (int) area.getWidth(), (int) area.getHeight() ) ;
        // setColor also replaces the paint, so the strip below fills solid in startColor.
        g.setColor( startColor ) ;
        g2.fill( bLine ) ;
        
        
        super.paint(g);
    }
       
    
    /**
     * Takes effect on the next repaint; nothing here triggers one.
     */
    public void setStartColor( Color c ){
        startColor = c;
    }
}
