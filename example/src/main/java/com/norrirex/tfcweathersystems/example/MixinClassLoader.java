package com.norrirex.tfcweathersystems.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The loader's part in applying the mod's mixins: the host runs inside this class loader, which passes the bytes of
 * each class it defines through the Mixin transformer. The JDK comes from the platform loader; Mixin, ASM and
 * MixinExtras are defined from their jars untouched. The first other class asked for starts Mixin
 * ({@link ExampleMixinService#start}) before it is defined. Used by {@link ExampleHost#main} and, as the JVM's system
 * class loader, by the tests ({@code -Djava.system.class.loader}).
 */
public final class MixinClassLoader extends URLClassLoader {
    private static final List<String> LIBRARIES = List.of("org.spongepowered.", "org.objectweb.asm.",
            "com.llamalad7.mixinextras.");

    private volatile BiFunction<String, byte[], byte[]> transformer;
    private boolean started;

    static {
        registerAsParallelCapable();
    }

    /** As the JVM's system class loader: the class path of the JVM (a jar's manifest class path is followed). */
    public MixinClassLoader(ClassLoader parent) {
        this(Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(path -> {
            try {
                return new File(path).toURI().toURL();
            } catch (MalformedURLException exception) {
                throw new UncheckedIOException(exception);
            }
        }).toArray(URL[]::new));
    }

    public MixinClassLoader(URL[] classPath) {
        super("mixin", classPath, ClassLoader.getPlatformClassLoader());
    }

    /**
     * Takes the Mixin transformer from the Mixin service: (name, bytes) to bytes. The service's classes are this
     * loader's, but this class is the same one inside and out (see {@link #loadClass}).
     */
    public void transformWith(BiFunction<String, byte[], byte[]> transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.equals(getClass().getName())) {
            return getClass();
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = getParent().loadClass(name);
                } catch (ClassNotFoundException notInTheJdk) {
                    type = LIBRARIES.stream().anyMatch(name::startsWith) ? findClass(name) : transformAndDefine(name);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private Class<?> transformAndDefine(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) {
            throw new ClassNotFoundException(name);
        }
        startMixin();
        byte[] bytes;
        try (InputStream in = resource.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
        if (transformer != null) {
            bytes = transformer.apply(name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private synchronized void startMixin() throws ClassNotFoundException {
        if (started) {
            return;
        }
        started = true;
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(this);
        try {
            Class.forName(getClass().getPackageName() + ".ExampleMixinService", true, this).getMethod("start").invoke(null);
        } catch (ReflectiveOperationException exception) {
            throw new ClassNotFoundException("Mixin did not start", exception);
        } finally {
            thread.setContextClassLoader(context);
        }
    }
}
