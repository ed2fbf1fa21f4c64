/*
 * Loads one image at construction, from a URL when remote is true or else as a class-path
 * resource, and paints it at the top, flush left or flush right. An optional "r,g,b" string sets
 * both the panel background and the color drawn behind transparent image pixels.
 */
package panels;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;

import util.CommandTokenizer;

/**
 * Render an image with an optional background color
 * 
 */

public class ImagePanel extends javax.swing.JPanel {
	
  private Image image = null ;
  private Color backgroundColor = null;
  private boolean rightAligned = false ;
  
	public ImagePanel( String url, String bgColorString, boolean remote, boolean _rightAligned ){
	  // A null url leaves image null, so paintComponent draws only the background.
	  if( url == null ) return ;
		try {
			rightAligned = _rightAligned ;
			if( remote ){
				image = ImageIO.read( new URL( url ) ) ;
			} else {
				image = ImageIO.read( getClass().getResource( url ) ) ;
			}
			if( bgColorString != null ){
			  CommandTokenizer tokens = new CommandTokenizer( bgColorString, "," ) ;
			  // Anything other than exactly three comma-separated parts is ignored without
			  // logging; "0, 128, 255" parses after trimming.
			  if( tokens.getTokenCount() == 3 ){
			    try {
			      int r = Integer.parseInt( tokens.getToken( 0 ).trim() ) ;
			      int g = Integer.parseInt( tokens.getToken( 1 ).trim() ) ;
			      int b = Integer.parseInt( tokens.getToken( 2 ).trim() ) ;
			      backgroundColor = new Color( r, g, b ) ;
			      setBackground( backgroundColor ) ;
			    } catch( NumberFormatException e ){
            LoggingFW.log(40000, this, "RGB value for background color is invalid. " + bgColorString);
			    }
			  }
			}

		} catch ( Exception e ) {
      // Any failure to load, including a missing resource, leaves image null instead of failing
      // construction.
      LoggingFW.log(40000, this, "Unable to read image from " + url);
		}
	}
	
	protected void paintComponent( Graphics g ){
	  super.paintComponent( g ) ;
		if( image != null ){
		  image.getWidth( this ) ;
		  int x = 0 ;
		  if( rightAligned ){
		    // A 300-wide panel with a 100-wide image draws it at x = 200.
		    x = getWidth() - image.getWidth( this ) ; 
		  }
			if( backgroundColor == null ){
			  g.drawImage( image, x, 0, this ) ; 
			} else {
			  g.drawImage( image, x, 0, backgroundColor, this ) ; 
			}
		} 
	}
}
