/*
 * Draws renderables on a GLJPanel through fixed-function GL2, always taking the GL of whatever
 * context is current. beginFrame clears the canvas, turns on alpha blending and loads the camera's
 * projection and view matrices. renderModel and renderImage both go through draw, which pushes a
 * transform, binds the image's texture from a static cache shared by every instance, sets up
 * texture combining for tint and alpha, and emits vertices five floats at a time. Screen queries
 * read the panel's location and size, and focus is a flag set from outside.
 */
package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureCoords;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.Point;
import java.util.Map;
import java.util.WeakHashMap;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;
import javax.media.opengl.GLContext;
import javax.media.opengl.awt.GLJPanel;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Draws on a GLJPanel with JOGL's fixed-function GL2. Calls are made while the panel's context is
 * current, that is from its GLEventListener.display.
 */
public class JOGLRenderer implements Renderer {
	
	/**
	 * A unit square as a quad, each vertex x, y, z, u, v; images are drawn on it.
	 */
	private static final float[] quadData = new float[] {
		-0.5f, -0.5f, 0, 0, 0,
		0.5f, -0.5f, 0, 1, 0,
		0.5f, 0.5f, 0, 1, 1,
		-0.5f, 0.5f, 0, 0, 1,
	};
	
	/**
	 * Textures are made from an image's pixels the first time it is drawn. Every panel shares the
	 * context of RenderManager.getSharedResourcesDrawable, so one texture serves them all.
	 */
	private static final Map<Image, Texture> textures = new WeakHashMap<Image, Texture>();
	
	private final GLJPanel panel;
	private final RenderManager renderManager;
	private boolean focus = false;
	
	public JOGLRenderer(GLJPanel panel, RenderManager renderManager) {
		this.panel = panel;
		this.renderManager = renderManager;
	}
	
	/**
	 * Nothing is cached, so each call picks up the context current on this thread at that moment.
	 */
	private static GL2 gl() {
		return GLContext.getCurrentGL().getGL2();
	}
	
	/**
	 * javax.vecmath matrices are row-major and GL takes columns first, so the transpose is loaded.
	 */
	private static float[] toColumnMajor(Matrix4f m) {
		// The translation sits in m03, m13 and m23 of a row-major matrix and lands at indices 12,
		// 13 and 14, where GL expects it.
		return new float[] {
			m.m00, m.m10, m.m20, m.m30,
			m.m01, m.m11, m.m21, m.m31,
			m.m02, m.m12, m.m22, m.m32,
			m.m03, m.m13, m.m23, m.m33,
		};
	}
	
	@Override
	public void beginFrame() {
		GL2 gl = gl();
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		// Renderables are drawn in the RenderManager's order, later ones over earlier ones.
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		
		Camera camera = renderManager.getCamera();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// Identity is loaded first so that with no camera both matrices stay identity and vertices
		// are taken as clip-space coordinates.
		gl.glLoadIdentity();
		if (camera != null)
			gl.glLoadMatrixf(toColumnMajor(camera.getProjectionMatrix()), 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (camera != null)
			gl.glLoadMatrixf(toColumnMajor(camera.getViewMatrix()), 0);
	}
	
	@Override
	public void renderModel(Model model, Image image, Vector3f position, float width, float height, float depth,
			Vector2f origin, float angle, Vector4f tint, float alpha) {
		draw(model.getMode().getGLMode(), model.getData(), image, position, width, height, depth, origin, angle, tint, alpha);
	}
	
	@Override
	public void renderImage(Image image, Vector3f position, float width, float height,
			Vector2f origin, float angle, Vector4f tint, float alpha) {
		// The quad's z values are all 0, so a depth of 1 leaves them unchanged.
		draw(GL2.GL_QUADS, quadData, image, position, width, height, 1, origin, angle, tint, alpha);
	}
	
	private void draw(int mode, float[] data, Image image, Vector3f position, float width, float height, float depth,
			Vector2f origin, float angle, Vector4f tint, float alpha) {
		GL2 gl = gl();
		gl.glPushMatrix();
		// GL applies these to vertices in reverse order: scale, shift by -origin, rotate, then
		// shift by position + origin. With origin (1, 0) and 90°, the quad's centre goes to (-1,
		// 0), then (0, -1), and ends at position + (1, -1).
		float originX = origin == null ? 0 : origin.x;
		float originY = origin == null ? 0 : origin.y;
		gl.glTranslatef(position.x + originX, position.y + originY, position.z);
		// The angle is in radians, and glRotatef takes degrees.
		gl.glRotatef((float)Math.toDegrees(angle), 0, 0, 1);
		gl.glTranslatef(-originX, -originY, 0);
		gl.glScalef(width, height, depth);
		
		Texture texture = null;
		TextureCoords coords = null;
		if (image != null) {
			texture = textures.get(image);
			if (texture == null) {
				// Made without mipmaps; the WeakHashMap entry goes away once the Image is no
				// longer reachable.
				texture = AWTTextureIO.newTexture(gl.getGLProfile(), image.getBufferedImage(), false);
				textures.put(image, texture);
			}
			texture.enable(gl);
			texture.bind(gl);
			// These coordinates cover only the image's part of the texture, so each vertex's u and
			// v are mapped into their left-right and bottom-top ranges below.
			coords = texture.getImageTexCoords();
			// The texture's colour is mixed with the tint's by the tint's w, and its alpha is
			// scaled by the given alpha.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			// INTERPOLATE gives tint × w + texture × (1 − w); with tint (1, 0, 0), w 0.25 and a
			// grey texel of 0.8, red is 0.85 and green 0.6.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_INTERPOLATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_CONSTANT);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC1_RGB, GL.GL_TEXTURE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC2_RGB, GL2.GL_CONSTANT);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND2_RGB, GL.GL_SRC_ALPHA);
			// Alpha is the texel's alpha times the primary colour's alpha, which glColor4f sets to
			// the given alpha; the primary colour's RGB is not used.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_MODULATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL.GL_TEXTURE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2ES1.GL_SRC1_ALPHA, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvfv(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_COLOR, new float[] {tint.x, tint.y, tint.z, tint.w}, 0);
			gl.glColor4f(1, 1, 1, alpha);
		} else {
			// The same mix as with a texture, but against white: tint (0, 0, 1) with w 0.5 gives
			// (0.5, 0.5, 1).
			gl.glColor4f(1 + (tint.x - 1) * tint.w, 1 + (tint.y - 1) * tint.w, 1 + (tint.z - 1) * tint.w, alpha);
		}
		
		gl.glBegin(mode);
		// Reads whole vertices only, so a 20-float array gives 4 vertices, trailing floats short
		// of five are skipped, and an empty array draws nothing.
		for (int i = 0; i + 4 < data.length; i += 5) {
			if (coords != null)
				gl.glTexCoord2f(coords.left() + data[i + 3] * (coords.right() - coords.left()),
						coords.bottom() + data[i + 4] * (coords.top() - coords.bottom()));
			gl.glVertex3f(data[i], data[i + 1], data[i + 2]);
		}
		gl.glEnd();
		
		// Disabling it keeps the next untextured draw from picking up this texture.
		if (texture != null)
			texture.disable(gl);
		gl.glPopMatrix();
	}
	
	@Override
	public void setLineThickness(float thickness) {
		// Applies to lines drawn later, such as LINE_LOOP models.
		gl().glLineWidth(thickness);
	}
	
	@Override
	public Vector2f getCanvasScreenPosition() {
		Point location = panel.getLocationOnScreen();
		return new Vector2f(location.x, location.y);
	}
	
	@Override
	public CoordinateSystem getCoordinateSystem() {
		// A new object on each call, so it always carries the panel's current size.
		return new CoordinateSystem(panel.getWidth(), panel.getHeight());
	}
	
	@Override
	public boolean hasFocus() {
		return focus;
	}
	
	@Override
	public void setFocus(boolean focus) {
		this.focus = focus;
	}
	
	@Override
	public boolean contains(Vector2f screenPos) {
		Point location = panel.getLocationOnScreen();
		// Subtracting the panel's screen location turns screen pixels into panel pixels; the cast
		// truncates fractions.
		return panel.contains((int)screenPos.x - location.x, (int)screenPos.y - location.y);
	}
	
}
