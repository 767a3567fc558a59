/*
 * Checks that RenderManager draws nothing until it has a renderer, then draws pass by pass, lowest
 * first, and within a pass in registration order, skipping deregistered renderables.
 */
package ca.fentatec.jdryad.render;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RenderManagerTest {

	private final RenderManager manager = new RenderManager();
	private final List<String> drawn = new ArrayList<>();

	private Renderable renderable(String name) {
		return new Renderable(manager) {
			@Override
			public void render(Renderer r) {
				drawn.add(name);
			}
		};
	}

	@Test
	public void drawsPassByPassInRegistrationOrder() {
		Renderable top = renderable("top"), first = renderable("first"), second = renderable("second"), gone = renderable("gone");
		manager.registerRenderable(top, 2);
		manager.registerRenderable(first, 0);
		manager.registerRenderable(second, 0);
		manager.registerRenderable(gone, 1);
		manager.deregisterRenderable(gone);

		manager.render();
		assertTrue(drawn.isEmpty());
		// A proxy Renderer answering every call with null is enough for renderables that only
		// record their names.
		manager.setRenderer((Renderer) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Renderer.class }, (proxy, method, args) -> null));
		manager.render();
		assertEquals(List.of("first", "second", "top"), drawn);

		assertTrue(first.rendersBefore(second));
		assertFalse(second.rendersBefore(first));
		assertTrue(second.rendersBefore(top));
		assertFalse(top.rendersBefore(first));
		// gone is deregistered, so it renders before nothing.
		assertFalse(gone.rendersBefore(top));
		// Registering first again moves it behind second in pass 0.
		manager.registerRenderable(first, 0);
		assertTrue(second.rendersBefore(first));
	}
}
