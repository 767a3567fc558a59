/*
 * Checks that each kind of joint proxy keeps one node per entity, accepts only a renderable of its
 * own kind, and copies only its name; a shared helper runs the node and renderable checks on both
 * kinds.
 */
package com.weltelix.map2deditor.model;

import static org.junit.Assert.*;

import ca.fentatec.jdryad.Game;

import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.node.JointNode;

import org.junit.Test;

public class JointProxyTest {

    private final Game game = new Game();

    /**
     * own must be a renderable of the proxy's kind and other one of the wrong kind.
     */
    private static void holdsItsNodesAndKind(JointProxy proxy, JointRenderable own, JointRenderable other) {
        Entity a = new Entity("a"), b = new Entity("b");
        JointNode first = new JointNode(proxy), second = new JointNode(proxy);
        proxy.setNode(a, first);
        proxy.setNode(b, second);
        // Setting a again replaces its node, so both entities end up on second.
        proxy.setNode(a, second);
        assertSame(second, proxy.getNode(a));
        assertSame(second, proxy.getNode(b));
        // A new entity with the same name finds nothing, so nodes are not looked up by name.
        assertNull(proxy.getNode(new Entity("a")));

        proxy.setJointRenderable(own);
        assertSame(own, proxy.getJointRenderable());
        // An entity renderable that is not tied to this joint gives no anchor renderable.
        assertNull(proxy.getJointAnchorRenderable(new EntityRenderable(own.getGame())));
        try {
            proxy.setJointRenderable(other);
            fail();
        } catch (ClassCastException expected) {
            assertSame(own, proxy.getJointRenderable());
        }
    }

    @Test
    public void associationJointProxy() {
        AssociationJointProxy proxy = new AssociationJointProxy("rope");
        holdsItsNodesAndKind(proxy, new AssociationJointRenderable(game), new WeldJointRenderable(game));
        // The copy keeps the name but starts with no renderable and no nodes.
        AssociationJointProxy copy = new AssociationJointProxy(proxy);
        assertEquals("rope", copy.getName());
        assertNull(copy.getJointRenderable());
        assertNull(copy.getNode(new Entity()));
    }

    @Test
    public void weldJointProxy() {
        WeldJointProxy proxy = new WeldJointProxy("weld");
        holdsItsNodesAndKind(proxy, new WeldJointRenderable(game), new AssociationJointRenderable(game));
        WeldJointProxy copy = new WeldJointProxy(proxy);
        assertEquals("weld", copy.getName());
        assertNull(copy.getJointRenderable());
    }
}
