package com.thoughtworks.go.runner;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the CI server's JarClassLoader: a URLClassLoader that jars can join later.
 */
public class JarClassLoader extends URLClassLoader {
    public JarClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
