package ca.fentatec.jdryad.resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Loads each image file once and hands out the same Image for its path after that.
 */
public class ImageManager
{
	/**
	 * The instance is made thread-safely on the first getInstance.
	 */
	private static class InstanceHolder
	{
		private static final ImageManager instance = new ImageManager();
	}
	
	private final HashMap<String, Image> images = new HashMap<>();
	
	public static ImageManager getInstance()
	{
		return InstanceHolder.instance;
	}
	
	/**
	 * Paths are keys exactly as given, so "a.png" and "./a.png" load twice.
	 */
	public synchronized Image getResource(String path)
	{
		Image image = images.get(path);
		if(image == null)
		{
			try
			{
				// ImageIO.read gives null for a file in no format it knows.
				BufferedImage bufferedImage = ImageIO.read(new File(path));
				if(bufferedImage == null)
					throw new IOException("Not an image: " + path);
				image = new Image(bufferedImage);
			}
			catch(IOException e)
			{
				// A failed path is not cached; the next call tries to load it again.
				throw new RuntimeException("Could not load image " + path, e);
			}
			images.put(path, image);
		}
		return image;
	}
}
