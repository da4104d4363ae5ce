package org.restlet.ext.e4;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

/**
 * Injected Resource that is also a ServerResource.
 * 
 */
public class InjectedServerResource extends ServerResource implements
        InjectedResource {

    /** The Eclipse context. */
    private IEclipseContext eclipseContext;

    /**
     * Frees the server resource, then disposes the Eclipse context if any.
     */
    @Override
    protected void doRelease() throws ResourceException {
        super.doRelease();

        if (this.eclipseContext != null) {
            // The context is disposed along with this resource, so it must not be shared with
            // anything that outlives it.
            this.eclipseContext.dispose();
        }
    }

    /**
     * Sets the Eclipse context.
     * 
     * @param eclipseContext
     *            The new Eclipse context to set.
     */
    public void setEclipseContext(IEclipseContext eclipseContext) {
        // Passing null leaves release with nothing to dispose.
        this.eclipseContext = eclipseContext;
    }

}
