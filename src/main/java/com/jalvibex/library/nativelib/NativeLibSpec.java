package com.jalvibex.library.nativelib;

class NativeLibSpec {
    final String name;
    final String fileName;
    final String localFileName;

    /**
     * For "jalvibex-native", fileName is libjalvibex-native.so, the name System.loadLibrary resolves,
     * and localFileName is libjalvibex-nativeloc.so.
     */
    NativeLibSpec(final String libName) {
        this.name = libName;
        this.fileName = "lib" + libName + ".so";
        this.localFileName = "lib" + libName + "loc.so";
    }
}
