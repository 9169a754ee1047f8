/*
 * Stands in for the OSGi and Eclipse side with dynamic proxies, so the plug-in's Activator and
 * SchemaResolver can run outside the IDE. The Bundle proxy answers getEntry with a URL into the
 * jar and returns null for every other method, and the BundleContext proxy returns that bundle
 * from every method. start must run before resolve. For each runtime, a chain of proxies leads
 * from a file to its project and on to a descriptor that names the runtime, and each namespace is
 * resolved against that file and printed.
 */
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.mule.tooling.munit.Activator;
import org.mule.tooling.munit.classpath.SchemaResolver;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Does the IDE's part for the built plug-in jar (the only argument): starts the activator with a
 * bundle whose entries are the jar's, then asks SchemaResolver for three namespaces, for a file of
 * a 3.6 project and for one of a 4.x project.
 */
public class SchemaResolverHost {

    public static void main(String[] args) throws Exception {
        String jar = new java.io.File(args[0]).toURI().toString();
        // Any Bundle method with a primitive return type would throw on this null, so the
        // activator can only use methods that return objects.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (p, method, a) -> "getEntry".equals(method.getName()) ? new URL("jar:" + jar + "!/" + a[0]) : null);
        BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] { BundleContext.class }, (p, method, a) -> bundle);
        new Activator().start(context);

        SchemaResolver resolver = new SchemaResolver();
        for (String runtime : new String[] { "3.6.0", "4.1.0" }) {
            IFile file = fileOfProject(runtime);
            for (String namespace : new String[] { "munit", "mock", "core" }) {
                System.out.println(runtime + " project, " + namespace + ": "
                        + resolver.resolve(file, null, "http://www.mulesoft.org/schema/mule/" + namespace, null));
            }
        }
    }

    /** A file of a project whose mule-project.xml names the runtime. */
    private static IFile fileOfProject(String runtime) {
        byte[] descriptor = ("<mule-project runtimeId=\"org.mule.tooling.server." + runtime + ".ee\"/>").getBytes(StandardCharsets.UTF_8);
        IFile projectFile = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (p, method, a) -> new ByteArrayInputStream(descriptor));
        IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
                (p, method, a) -> projectFile);
        // Each proxy answers every method with the next link, whatever it is asked. The returned
        // file gives the project, the project gives the descriptor file, and that file gives a
        // fresh stream of the descriptor on each call, so the resolver's exact calls do not
        // matter.
        return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (p, method, a) -> project);
    }
}
