/*
 * Stand-in for the URI resolver extension interface of the Eclipse XML tools (WST), which no
 * registry serves: the one method that the IDE calls on a resolver registered through its
 * extension point.
 */
package org.eclipse.wst.common.uriresolver.internal.provisional;

import org.eclipse.core.resources.IFile;

/**
 * Declares one resolve method over file, base location and identifiers.
 */
public interface URIResolverExtension {

    /**
     * @return the location the namespace resolves to for this file, or null to leave it to others
     */
    String resolve(IFile file, String baseLocation, String publicId, String systemId);
}
