package ca.fentatec.jdryad.resource;

import javax.media.opengl.GL;

/**
 * A shape of vertices drawn in one mode; each vertex is x, y, z, u, v.
 */
public class Model
{
	public enum Mode
	{
		/**
		 * The only mode: the vertices are drawn as a closed outline.
		 */
		LINE_LOOP(GL.GL_LINE_LOOP);
		
		private final int glMode;
		
		private Mode(int glMode)
		{
			this.glMode = glMode;
		}
		
		public int getGLMode()
		{
			return glMode;
		}
	}
	
	private final Mode mode;
	private final float[] data;
	private final float width;
	private final float height;
	
	public Model(Mode mode, float[] data, float width, float height)
	{
		this.mode = mode;
		// The array is kept, not copied, so later changes to it show in the next draw.
		this.data = data;
		this.width = width;
		this.height = height;
	}
	
	public Mode getMode()
	{
		return mode;
	}
	
	public float[] getData()
	{
		return data;
	}
	
	public float getWidth()
	{
		return width;
	}
	
	public float getHeight()
	{
		return height;
	}
}
