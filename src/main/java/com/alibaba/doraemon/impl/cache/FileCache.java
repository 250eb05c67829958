/*
 * Stores each key's body in a file named by the hex MD5 of the key's UTF-8 bytes, beside a
 * description file and, while a write is running or after it broke off, a part marker. All writes
 * go through store, which creates the marker first, writes the description and body, and deletes
 * the marker only once the body copy reaches the stream's end. read therefore reports an entry as
 * partial whenever the marker exists. setCacheDir changes the folder that later file names resolve
 * against.
 */
package com.alibaba.doraemon.impl.cache;

import android.util.Log;

import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A Cache kept in files: for each key (by its MD5) the body, its description (".desc") and,
 * while the body is partial, a marker (".part").
 */
public class FileCache implements Cache {

    private static final String TAG = "FileCache";

    private final File mRoot;
    /**
     * Volatile because setCacheDir is not synchronized and may replace the folder while a
     * synchronized method is building file names.
     */
    private volatile File mDir;

    public FileCache(File root) {
        mRoot = root;
        mDir = root;
    }

    @Override
    public void setCacheDir(String dir) {
        // Resolved against the constructor's root each time, so two calls with "a" both give
        // root/a, not root/a/a.
        mDir = new File(mRoot, dir);
    }

    @Override
    public boolean write(String key, byte[] data, byte[] description) {
        return data != null && write(key, data, data.length, description);
    }

    @Override
    public boolean write(String key, byte[] data, int length, byte[] description) {
        if (data == null || length < 0) {
            return false;
        }
        // A length past the array is clamped, so length 20 on a 10-byte array stores 10 bytes; a
        // negative length is refused.
        return store(key, new ByteArrayInputStream(data, 0, Math.min(length, data.length)), description, false);
    }

    @Override
    public boolean appendHuge(String key, InputStream in, byte[] description) {
        return store(key, in, description, true);
    }

    @Override
    public boolean wirteHuge(String key, InputStream in, byte[] description) {
        return store(key, in, description, false);
    }

    private synchronized boolean store(String key, InputStream in, byte[] description, boolean append) {
        File data = file(key, ""), meta = file(key, ".desc"), part = file(key, ".part");
        // The existing body is continued only when appending and a marker shows an earlier write
        // broke off; otherwise the body file is rewritten from the start.
        boolean resume = append && part.exists();
        try {
            mDir.mkdirs();
            // The marker is created before any bytes are written, so a failure partway through
            // leaves the entry marked partial for read and for a later appendHuge.
            part.createNewFile();
            // A given description replaces the stored one. Without one, a fresh write drops the
            // old description, while a resumed append keeps it.
            if (description != null) {
                copy(new ByteArrayInputStream(description), meta, false);
            } else if (!resume) {
                meta.delete();
            }
            copy(in, data, resume);
            // Reached only after the copy hits the stream's end; on an IOException the marker
            // stays and false is returned.
            part.delete();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "storing " + key + " broke off", e);
            return false;
        }
    }

    private static void copy(InputStream in, File file, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(file, append);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // The file stream is closed even when copying fails; the input stream is left for the
            // caller to close.
            out.close();
        }
    }

    @Override
    public synchronized CacheEntity read(String key) {
        final File data = file(key, ""), meta = file(key, ".desc");
        if (!data.isFile()) {
            return null;
        }
        // Length and partial state are fixed when read runs, so later writes do not change them;
        // getCacheData, however, opens the file as it is at that time.
        final long length = data.length();
        final boolean integrity = !file(key, ".part").exists();
        byte[] description = null;
        if (meta.isFile()) {
            try {
                InputStream in = new FileInputStream(meta);
                try {
                    description = new byte[(int) meta.length()];
                    new DataInputStream(in).readFully(description);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "reading the description of " + key + " failed", e);
            }
        }
        final byte[] desc = description;
        return new CacheEntity() {
            @Override
            public byte[] getCacheDescription() {
                return desc;
            }

            @Override
            public InputStream getCacheData() {
                try {
                    // Each call opens a new stream that the caller must close; the buffered
                    // wrapper gives the mark/reset support that CacheEntity describes.
                    return new BufferedInputStream(new FileInputStream(data));
                } catch (IOException e) {
                    Log.w(TAG, "opening " + data + " failed", e);
                    return null;
                }
            }

            @Override
            public long length() {
                return length;
            }

            @Override
            public boolean isIntegrity() {
                return integrity;
            }
        };
    }

    @Override
    public synchronized boolean remove(String key) {
        // The results of deleting the description and the marker are ignored; the return value
        // reports only whether the body file was deleted.
        file(key, ".desc").delete();
        file(key, ".part").delete();
        return file(key, "").delete();
    }

    @Override
    public boolean has(String key) {
        // Unsynchronized, and it ignores the marker, so a partial body counts as present.
        return file(key, "").isFile();
    }

    private File file(String key, String suffix) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x keeps the leading zeros that BigInteger drops, so every key maps to a
            // 32-character name.
            return new File(mDir, String.format("%032x", new BigInteger(1, md5)) + suffix);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
