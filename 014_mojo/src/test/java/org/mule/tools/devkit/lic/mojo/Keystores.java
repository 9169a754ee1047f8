/*
 * Test support: create makes a fresh JKS file with one 2048-bit RSA key pair by running the JDK's
 * keytool, and set fills a goal's private fields by reflection from name and value pairs.
 */
package org.mule.tools.devkit.lic.mojo;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helpers: keystores made with the JDK's keytool, and goal fields set as Maven sets them.
 */
public class Keystores
{

    public static File create(File file, String alias, String password) throws Exception
    {
        // Starting from no file keeps reruns from meeting an alias that an old keystore already
        // holds.
        file.delete();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-storetype", "JKS", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password).inheritIO().start();
        if (keytool.waitFor() != 0)
        {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }

    public static <T> T set(T goal, String... namesAndValues) throws Exception
    {
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            Class<?> type = goal.getClass();
            // The name must be declared somewhere in the class chain.
            while (!hasField(type, namesAndValues[i]))
            {
                type = type.getSuperclass();
            }
            final Field field = type.getDeclaredField(namesAndValues[i]);
            field.setAccessible(true);
            // Only primitive boolean fields get a converted value, and all others must take a
            // String; pairs apply in order, so a later pair for the same name wins.
            field.set(goal, field.getType() == boolean.class ? Boolean.valueOf(namesAndValues[i + 1]) : namesAndValues[i + 1]);
        }
        return goal;
    }

    private static boolean hasField(Class<?> type, String name)
    {
        for (Field field : type.getDeclaredFields())
        {
            if (field.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
