package org.restlet.ext.e4;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Resource able to receive an {@link IEclipseContext}.
 * 
 */
public interface InjectedResource {

    /**
     * Sets the eclipse context.
     * 
     * @param eclipseContext
     *            The context to set.
     */
    public void setEclipseContext(IEclipseContext eclipseContext);
}
