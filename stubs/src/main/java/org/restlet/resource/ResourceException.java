package org.restlet.resource;

/**
 * Stand-in for Restlet's ResourceException, which no registry here serves.
 */
public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
