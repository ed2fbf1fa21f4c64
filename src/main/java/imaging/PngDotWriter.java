package imaging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * A reusable class that produces a PNG graphic containing a small dot.
 */
public class PngDotWriter
{
	/**
	 * Write a graphic representing a dot (specifically, a one pixel circle on a transparent background) to an
	 * output stream.
	 */
	public static void writeDotPng(final OutputStream out)
	{
		// Create a one pixel graphic with an alpha channel
		final BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

		// Create a graphics context
		final Graphics2D g = image.createGraphics();

		// Draw a circle in the top-left pixel
		try
		{
			// The oval's bounding box is one pixel at the origin, and the image has only that
			// pixel, so nothing can be drawn outside it.
			g.drawOval(0, 0, 1, 1);
			// The caller gets no signal if encoding or writing fails, and may be left with a
			// partial PNG on the stream.
			ImageIO.write(image, "png", out);
		}
		catch (IOException e)
		{
			// Write failures are ignored.
		}
	}
}
