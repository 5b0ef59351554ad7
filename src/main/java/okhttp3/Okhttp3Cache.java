package okhttp3;

import java.io.File;

import okhttp3.internal.io.FileSystem;

/**
 * Sits in package okhttp3 to reach the package-private Cache constructor that takes a FileSystem.
 */
public class Okhttp3Cache {

    public static Cache newInstance(File directory, long maxSize, FileSystem fileSystem) {
        // Cache files go through the given FileSystem.
        return new Cache(directory, maxSize, fileSystem);
    }
}
