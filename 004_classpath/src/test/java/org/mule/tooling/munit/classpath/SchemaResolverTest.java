/*
 * Checks that the schema resolver maps the munit and mock namespaces to schema files bundled with
 * the plug-in. It does so only when the project's mule-project.xml names an accepted runtime, and
 * returns null in every other case. Eclipse and OSGi objects are built as dynamic proxies. The
 * activator is started once, so that the resolver can reach a bundle through it.
 */
package org.mule.tooling.munit.classpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tooling.munit.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class SchemaResolverTest {

    private static final String MUNIT = "http://www.mulesoft.org/schema/mule/munit";
    private static final String MOCK = "http://www.mulesoft.org/schema/mule/mock";

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        // Every method returns the given answer except getEntry, which looks up the named path on
        // the test class path; that lets the proxied bundle serve the schemas from test resources.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            return "getEntry".equals(method.getName()) ? SchemaResolverTest.class.getResource("/" + args[0]) : answer;
        });
    }

    /** A file of a project whose mule-project.xml names the given runtime. */
    private static IFile fileOfRuntime(String runtime) {
        // Only the version inside the runtime id varies between the cases.
        String project = "<mule-project runtimeId=\"org.mule.tooling.server." + runtime + ".ee\"/>";
        // Each call returns a new stream over the descriptor, so the XML is read from its start
        // however many times the resolver asks for it.
        IFile descriptor = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (p, method, args) -> new ByteArrayInputStream(project.getBytes(StandardCharsets.UTF_8)));
        // Any call on the file returns the project, and any call on the project returns the
        // descriptor file, so every project lookup made from the file ends at this XML.
        return proxy(IFile.class, proxy(IProject.class, descriptor));
    }

    @BeforeClass
    public static void startPlugin() throws Exception {
        // The bundle answers null to everything but getEntry; starting the activator sets the
        // static default instance, which stays set for the whole class.
        new Activator().start(proxy(BundleContext.class, proxy(Bundle.class, null)));
    }

    @Test
    public void resolvesBothNamespacesToTheBundledSchemasInRange() {
        SchemaResolver resolver = new SchemaResolver();
        // Runtimes 3.6.1 and 3.7.0 both resolve, each to the URL of its schema resource.
        assertEquals(getClass().getResource("/schemas/mule-munit.xsd").toString(), resolver.resolve(fileOfRuntime("3.6.1"), null, MUNIT, null));
        assertEquals(getClass().getResource("/schemas/mule-mock.xsd").toString(), resolver.resolve(fileOfRuntime("3.7.0"), null, MOCK, null));
    }

    @Test
    public void leavesOtherNamespacesRuntimesAndNoFileUnresolved() {
        SchemaResolver resolver = new SchemaResolver();
        // A foreign namespace, a runtime below the range (3.5.0), one above it (4.1.0) and a null
        // file must all give null.
        assertNull(resolver.resolve(fileOfRuntime("3.6.1"), null, "http://www.mulesoft.org/schema/mule/core", null));
        assertNull(resolver.resolve(fileOfRuntime("3.5.0"), null, MUNIT, null));
        assertNull(resolver.resolve(fileOfRuntime("4.1.0"), null, MOCK, null));
        assertNull(resolver.resolve(null, null, MUNIT, null));
    }
}
