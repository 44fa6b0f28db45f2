package com.talsatra.videoGetter;

import dalvik.system.DexClassLoader;

/**
 * Loads a plugin file (jar/apk holding dex code) into its own class loader.
 */
public enum DynamicJarLoader {
    INSTANCE;

    public DexClassLoader getDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath,
                                            ClassLoader parent) {
        return new DexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
