/*
 * Stand-in for the platform's factory finder: creates the class named in a class-path resource.
 */
package jeus.util.finder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FactoryFinder {
    private final String path;

    public FactoryFinder(String path) {
        this.path = path;
    }

    /**
     * Creates an instance of the class whose name is the first line of the resource path + key.
     */
    public Object newInstance(String key) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader.getResourceAsStream(path + key);
        if (in == null) {
            throw new IOException("No resource " + path + key);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            return loader.loadClass(reader.readLine().trim()).getDeclaredConstructor().newInstance();
        } finally {
            reader.close();
        }
    }
}
