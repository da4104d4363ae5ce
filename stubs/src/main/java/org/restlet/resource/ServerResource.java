package org.restlet.resource;

/**
 * Stand-in for Restlet's ServerResource, which no registry here serves: only the release that
 * InjectedServerResource extends. The framework calls release() once a request is handled.
 */
public class ServerResource {

    public void release() {
        doRelease();
    }

    protected void doRelease() throws ResourceException {
    }
}
