package com.thoughtworks.go.runner;

import java.io.File;
import java.util.jar.JarFile;

/**
 * Stand-in for the CI server's JarClassRunner: creates a class through the loader and calls one of
 * its methods. When the main jar's manifest names a library folder under libDirAttribute, the jars
 * of that folder join the loader first.
 */
public class JarClassRunner {
    private final JarClassLoader classLoader;
    private final String mainJar;
    private final String libDirAttribute;

    public JarClassRunner(JarClassLoader classLoader, String mainJar, String libDirAttribute) {
        this.classLoader = classLoader;
        this.mainJar = mainJar;
        this.libDirAttribute = libDirAttribute;
    }

    public void invoke(String className, String methodName) throws Exception {
        addLibraries();
        Thread.currentThread().setContextClassLoader(classLoader);
        Object instance = classLoader.loadClass(className).getDeclaredConstructor().newInstance();
        instance.getClass().getMethod(methodName).invoke(instance);
    }

    private void addLibraries() throws Exception {
        File jar = new File(mainJar);
        if (!jar.isFile()) {
            return;
        }
        try (JarFile jarFile = new JarFile(jar)) {
            String libDir = jarFile.getManifest() == null ? null : jarFile.getManifest().getMainAttributes().getValue(libDirAttribute);
            File[] libraries = libDir == null ? null : new File(jar.getParentFile(), libDir).listFiles((dir, name) -> name.endsWith(".jar"));
            for (File library : libraries == null ? new File[0] : libraries) {
                classLoader.addURL(library.toURI().toURL());
            }
        }
    }
}
