/*
 * Checks that releasing an InjectedServerResource disposes the Eclipse context set on it, which
 * drops the values that context held, and that release also completes when no context was ever
 * set.
 */
package org.restlet.ext.e4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.Test;

public class InjectedServerResourceTest {

    @Test
    public void releaseDisposesTheContextItWasGiven() {
        IEclipseContext context = EclipseContextFactory.create();
        context.set("user", "maria");
        InjectedServerResource resource = new InjectedServerResource();
        resource.setEclipseContext(context);
        assertEquals("maria", context.get("user"));

        resource.release();

        assertNull(context.get("user"));
    }

    @Test
    public void releaseWithoutContextCompletes() {
        // Passes as long as release throws nothing when no context was set.
        new InjectedServerResource().release();
    }
}
