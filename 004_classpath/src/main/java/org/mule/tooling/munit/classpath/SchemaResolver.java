/*
 * Maps the MUnit and mock XML namespaces to schema files packaged in this plugin's own OSGi
 * bundle, for a given workspace file. resolve rejects a null file or one whose project runtime
 * fails the version check, then matches the namespace and has MunitUtilsAPI find the schema in the
 * bundle's schemas folder; any other namespace yields null.
 */
package org.mule.tooling.munit.classpath;

import org.eclipse.core.resources.IFile;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolverExtension;
import org.mule.tooling.munit.Activator;
import org.mule.tooling.ui.contribution.munit.api.MunitUtilsAPI;
import org.osgi.framework.Bundle;

public class SchemaResolver implements URIResolverExtension {

    private static final String SCHEMAS_FOLDER = "schemas";
    private static final String MUNIT_SCHEMA_FILE_NAME = "mule-munit.xsd";
    private static final String MOCK_SCHEMA_FILE_NAME = "mule-mock.xsd";

    private static final String MUNIT_NAMESPACE = "http://www.mulesoft.org/schema/mule/munit";
    private static final String MOCK_NAMESPACE = "http://www.mulesoft.org/schema/mule/mock";
    //This will resolve from a bundle

    @Override
    public String resolve(IFile fileResource, String baseLocation, String namespace, String schemaLocation) {
        // The null test comes first, so the runtime check is never handed a null file.
        if (fileResource == null || runtimeOutOfRange(fileResource)) {
            return null;
        }
        // Calling equals on the constant lets a null namespace fall through to the final null.
        if (MUNIT_NAMESPACE.equals(namespace)) {
            return MunitUtilsAPI.resolveSchemaFilesInBundle(MUNIT_SCHEMA_FILE_NAME, SCHEMAS_FOLDER, getOsgiBundle());
        }
        if (MOCK_NAMESPACE.equals(namespace)) {
            return MunitUtilsAPI.resolveSchemaFilesInBundle(MOCK_SCHEMA_FILE_NAME, SCHEMAS_FOLDER, getOsgiBundle());
        }
        return null;
    }

    /**
     * True when the project runtime is outside 3.6 to 3.7, so the file is not resolved here.
     */
    private Boolean runtimeOutOfRange(IFile fileResource) {
        return !MunitUtilsAPI.projectRuntimeIsBetween(fileResource, "3.6", "3.7");
    }


    /**
     * Protected, so a subclass can supply a different bundle to search.
     */
    protected Bundle getOsgiBundle() {
        return Activator.getDefault().getBundle();
    }

}
