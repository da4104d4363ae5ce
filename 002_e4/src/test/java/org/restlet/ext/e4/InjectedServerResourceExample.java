package org.restlet.ext.e4;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Plays the caller's part: hands a context to a resource, then releases the resource as the
 * framework does once a request is handled.
 */
public class InjectedServerResourceExample {

    public static void main(String[] args) {
        IEclipseContext context = EclipseContextFactory.create();
        context.set("user", "maria");
        InjectedServerResource resource = new InjectedServerResource();
        resource.setEclipseContext(context);

        System.out.println("before release: user = " + context.get("user"));
        resource.release();
        System.out.println("after release: user = " + context.get("user"));

        new InjectedServerResource().release();
        System.out.println("released a resource without a context");
    }
}
