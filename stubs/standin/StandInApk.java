package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's APK (tests and examples only): a zip holding, under lib/&lt;abi&gt;/ for
 * every ABI the loader knows, the native libraries it asks for. Their bytes are a copy of a small
 * library that the running JDK ships (libsyslookup.so), so they load on this machine's
 * architecture, Arm or x86.
 */
public final class StandInApk {
    private static final String[] ABIS = {"armeabi", "armeabi-v7a", "arm64-v8a", "x86", "x86_64", "mips", "mips64"};

    /** The JDK library whose copies stand in for the project's native libraries. */
    public static File library() {
        return Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so").toFile();
    }

    /** Writes the zip with each of the named libraries (file names such as libx.so). */
    public static File write(File zip, String... fileNames) throws IOException {
        byte[] library = Files.readAllBytes(library().toPath());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String abi : ABIS) {
                for (String fileName : fileNames) {
                    out.putNextEntry(new ZipEntry("lib/" + abi + "/" + fileName));
                    // Every ABI gets identical host library bytes; a real APK holds one build per
                    // ABI.
                    out.write(library);
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    private StandInApk() {
    }
}
