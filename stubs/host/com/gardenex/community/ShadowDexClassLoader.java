package com.gardenex.community;

import dalvik.system.BaseDexClassLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in (Robolectric shadow, registered in robolectric.properties): Robolectric cannot run
 * dex, so a {@code DexClassLoader} here defines the classes of a jar of JVM class files itself.
 * DexClassLoader's constructor and class lookup live in BaseDexClassLoader, which is shadowed: the
 * parent is kept by ClassLoader's own constructor (parent-first delegation), the jar's classes are
 * read when the loader is made, and findClass defines them in this loader, so
 * {@code Class.getClassLoader()} is the DexClassLoader instance.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
    private static final Method DEFINE_CLASS;

    static {
        try {
            // Needs --add-opens java.base/java.lang=ALL-UNNAMED (surefire's argLine).
            DEFINE_CLASS = ClassLoader.class.getDeclaredMethod(
                    "defineClass", String.class, byte[].class, int.class, int.class);
            DEFINE_CLASS.setAccessible(true);
        } catch (NoSuchMethodException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    @RealObject private BaseDexClassLoader loader;
    private final Map<String, byte[]> classes = new HashMap<>();

    /** The constructor every DexClassLoader reaches; ClassLoader(parent) has already run. */
    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter,
            boolean isTrusted) {
        try (ZipFile jar = new ZipFile(dexPath)) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    classes.put(entry.getName(), jar.getInputStream(entry).readAllBytes());
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classes.get(name.replace('.', '/') + ".class");
        if (bytes == null) throw new ClassNotFoundException(name);
        try {
            return (Class<?>) DEFINE_CLASS.invoke(loader, name, bytes, 0, bytes.length);
        } catch (IllegalAccessException error) {
            throw new ClassNotFoundException(name, error);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof LinkageError) throw (LinkageError) error.getCause();
            throw new ClassNotFoundException(name, error.getCause());
        }
    }
}
