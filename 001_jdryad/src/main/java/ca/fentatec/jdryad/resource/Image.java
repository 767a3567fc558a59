package ca.fentatec.jdryad.resource;

import java.awt.image.BufferedImage;

/**
 * An image loaded into memory; renderers make their textures from its pixels.
 */
public class Image
{
	/**
	 * Images compare by identity, so two Image objects with the same pixels get separate textures.
	 */
	private final BufferedImage bufferedImage;
	
	public Image(BufferedImage bufferedImage)
	{
		this.bufferedImage = bufferedImage;
	}
	
	public BufferedImage getBufferedImage()
	{
		return bufferedImage;
	}
	
	public float getWidth()
	{
		return bufferedImage.getWidth();
	}
	
	public float getHeight()
	{
		return bufferedImage.getHeight();
	}
}
