/*
 * Stores and serves image bytes through the Cache artifact registered under IMAGECACHE, acting as
 * the CacheClient for requests. Saves with a known length of at most 500 KB are read fully into a
 * pooled array and written in one call, while zero, negative or larger lengths are streamed with
 * appendHuge; fillCache makes a similar size split for in-memory arrays and local files. Reads
 * wrap a CacheEntity either in ImageResponse, which rebuilds headers from the stored description,
 * or in ImageRequestInputStream, which forwards each stream call to the entity's data. The cache
 * methods fetch the artifact afresh on each call instead of holding it in a field.
 */
package com.alibaba.doraemon.impl.image;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存对象
 *
 */
public class ImageCache implements CacheClient {

    /**
     * Key under which Doraemon holds the Cache instance; every artifact lookup in this class uses
     * it.
     */
    public static final String IMAGECACHE_ARTIFACT = "IMAGECACHE";

    // 定义缓存最大值500k
    private final static int MaxContentSizeToFile = 500 * 1024;

    /**
     * Sets the artifact's cache directory to image once, on construction; the other methods use
     * the artifact as they find it and never set the directory themselves.
     */
    public ImageCache() {
        ((Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT))
            .setCacheDir("image");
    }

    /*
     * (non-Javadoc)
     * @see
     * com.alibaba.doraemon.request.CacheClient#onSaveData(com.alibaba.doraemon
     * .request.Request, java.io.InputStream, long, byte[])
     */
    @Override
    public boolean onSaveData(Request request, InputStream dataInputStream,
            long contentLength, byte[] cacheDescription) {
        // Returns false whenever nothing is written, including after an IOException or when the
        // stream is null in either branch.
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        boolean result = false;
        // 缓存内容大小不超过500K，直接保存byte数组，否则保存图片的文件对应流
        if (contentLength > 0 && contentLength <= MaxContentSizeToFile) {
            String key = request.getCacheKey();
            // 获取图片数据
            byte[] data = null;
            if (dataInputStream != null) {
                try {
                    // The cast to int cannot overflow, because this branch caps contentLength at
                    // 512000.
                    data = ByteArrayPool.getBuf((int) contentLength);
                    // Reads until contentLength bytes are in or the stream ends.
                    int filledlength = 0, n;
                    while (filledlength < contentLength && (n = dataInputStream.read(data, filledlength, (int) contentLength - filledlength)) > 0) {
                        filledlength += n;
                    }
                    // Only filledlength bytes are written, so a stream that ends after 300 of a
                    // declared 1000 bytes stores a 300-byte entry.
                    result = cache.write(key, data, filledlength, cacheDescription);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The buffer goes back to the pool on every path, and only after the write has
                    // finished with it.
                    if (data != null) {
                        ByteArrayPool.returnBuf(data);
                        data = null;
                    }
                }
            }
        } else {
            // Reached when contentLength is zero, negative or above 512000; the stream is handed
            // to appendHuge without being read here.
            String key = request.getCacheKey();
            if (dataInputStream != null) {
                result = cache.appendHuge(key, dataInputStream, cacheDescription);
            } else {
                // NOTE 如果是传递过来的输入流为null，则直接返回false，不处理错误
                result = false;
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.alibaba.doraemon.request.CacheClient#onReadData(com.alibaba.doraemon
     * .request.Request)
     */
    @Override
    public Response onReadData(Request request) {

        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        // A cache miss yields null rather than an empty response.
        CacheEntity entity = cache.read(request.getCacheKey());
        return entity != null ? new ImageResponse(entity) : null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.alibaba.doraemon.request.CacheClient#onRemoveData(com.alibaba.doraemon
     * .request.Request)
     */
    @Override
    public boolean onRemoveData(Request request) {
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        // Removal uses the request's cache key, the same key that onSaveData and onReadData use.
        return cache.remove(request.getCacheKey());
    }

    /**
     * 为缓存填充数据 <br> 将获取的图片数据/图片地址（本地图片）填充到缓存读写器中
     *
     * @param srcPath   图片的地址
     * @param content   图片的数据
     * @param length    写入缓存的数据长度
     * @param cachePath 缓存的key
     * @return 写入缓存的图片数据，未写入数据时返回null
     */
    public byte[] fillCache(String srcPath, byte[] content, int length, String cachePath) {
        // An empty key or a missing artifact returns null before anything is written.
        if (TextUtils.isEmpty(cachePath)) {
            return null;
        }
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        if (cache == null) {
            return null;
        }
        // length is the write length; arrays shorter than 512000 bytes are returned after
        // the write.
        if (content != null) {
            // The size check uses content.length, not length, so a 600000-byte array with length
            // 1000 still takes the streamed path.
            if (content.length < MaxContentSizeToFile) {
                cache.write(cachePath, content, length, null);
                return content;
            }

            // Larger content is streamed in from the array, and null is returned.
            cache.wirteHuge(cachePath, new ByteArrayInputStream(content, 0, length), null);
        } else {
            // With no array, the bytes come from the local file at srcPath; a missing file makes
            // getInputStream return null, and the method then returns null.
            if (TextUtils.isEmpty(srcPath)) {
                return null;
            }
            FileInputStream fileInputStream = getInputStream(srcPath);
            if (fileInputStream != null) {
                FileChannel channel = null;
                try {
                    channel = fileInputStream.getChannel();
                    if (channel != null) {
                        // Files under 512000 bytes are read into one heap buffer sized to the
                        // channel, written whole and then returned.
                        if (channel.size() < MaxContentSizeToFile) {
                            ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
                            channel.read(byteBuffer);
                            byte[] bytes = byteBuffer.array();
                            cache.write(cachePath, bytes, null);
                            return bytes;
                        } else {
                            // Larger files are streamed from the same FileInputStream, and null is
                            // returned.
                            cache.wirteHuge(cachePath, fileInputStream, null);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the stream and channel even after return bytes, so
                    // callers get the array but no open file handle.
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the path does not exist or cannot be opened, so callers must check for
     * null.
     */
    private FileInputStream getInputStream(String srcPath) {
        FileInputStream fileInputStream = null;
        try {
            File file = new File(srcPath);
            if (file.exists()) {
                fileInputStream = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }

    /**
     * 根据参数给出的url对应是否有本次的那个图片数据
     *
     * @param url 图片原始地址
     * @return
     */
    public boolean hasCache(String url) {
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        // The url is used directly as the cache key, with no conversion.
        return cache.has(url);
    }

    /**
     * 获取缓存的输入流
     *
     * @param url 缓存的key
     * @return 输入流
     */
    public RequestInputStream getCache(String url) {
        Cache cache = (Cache) Doraemon.getArtifact(IMAGECACHE_ARTIFACT);
        CacheEntity entity = cache.read(url);

        // Only complete entries (isIntegrity) produce a stream; a partial entry is treated like a
        // miss and yields null, and the entity length is narrowed to int.
        return entity != null && entity.isIntegrity() ? new ImageRequestInputStream(entity.getCacheData(), (int)entity.length()) : null;
    }

    /**
     * 根据传递过来的b缓存文件构造的Response实例
     *
     *
     */
    class ImageResponse implements Response {

        private CacheEntity mCache;
        private Map<String, String> mHeaders;
        private InputStream mDataInputStream;
        /**
         * Stays -1 when neither a content-length header nor a complete entry supplies the size.
         */
        private long mLength =-1;

        public ImageResponse(CacheEntity entity) {

            // The stored description is parsed as a JSON map of headers; without one, the header
            // map is empty, never null.
            byte[] description = entity.getCacheDescription();
            if (description != null) {
                mHeaders = CommonUtils.json2Map(new String(description));
            } else {
                mHeaders = new HashMap<String, String>();
            }
            mCache = entity;
            mDataInputStream = mCache.getCacheData();

            // The header wins over the entity size: a stored content-length of 2048 gives
            // dataLength 2048 even for an incomplete entry, and a non-numeric value makes
            // parseLong throw from the constructor.
            String contentLength = mHeaders.get("content-length");
            if(contentLength != null) {
                mLength = Long.parseLong(contentLength);
            } else if (entity.isIntegrity()){
                mLength = entity.length();
            }
        }

        /**
         * A response is only built for a cache hit, so it reports success with status 200 and no
         * error text.
         */
        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public String getErrorDescription() {
            return null;
        }

        @Override
        public int getStatusCode() {
            return 200;
        }

        @Override
        public Map<String, String> getResponseHeaders() {
            return mHeaders;
        }

        @Override
        public String getResponseHeader(String key) {
            return mHeaders != null ? mHeaders.get(key) : null;
        }

        @Override
        public RequestInputStream getResponseBody() {
            // Each call wraps the same underlying stream, so bodies from repeated calls share one
            // read position; the length here comes from the entity, not from mLength.
            return new ImageRequestInputStream(mDataInputStream,
                    (int) mCache.length());
        }

        @Override
        public long dataLength() {
            return mLength;
        }

    }

    /**
     * Image对应的对应的输入流
     *
     *
     */
    class ImageRequestInputStream extends RequestInputStream {
        private InputStream mInputStream;
        private int mLength;

        /**
         * Every read, skip, mark and reset call below forwards unchanged to this wrapped stream.
         */
        public ImageRequestInputStream(InputStream inputStream, int length) {
            mInputStream = inputStream;
            mLength = length;
        }

        @Override
        public void close() throws IOException {
            mInputStream.close();
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            return mInputStream.read(buffer, byteOffset, byteCount);
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return mInputStream.read(buffer);
        }

        @Override
        public int read() throws IOException {
            return mInputStream.read();
        }

        @Override
        public int available() throws IOException {
            return mInputStream.available();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return mInputStream.skip(byteCount);
        }

        @Override
        public void mark(int readlimit) {
            mInputStream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return mInputStream.markSupported();
        }

        @Override
        public synchronized void reset() throws IOException {
            mInputStream.reset();
        }

        @Override
        public byte[] toBytes() {
            byte[] buffer = null;
            // 小于500k时候才启动转换
            if (mLength >= MaxContentSizeToFile || mLength <= 0) {
                return null;
            }
            PooledByteBuffer pooledByteBuffer = null;
            try {
                // Marks the start so that reset in finally returns the stream to where it was,
                // letting the caller read it again after the copy.
                mark(mLength);
                // The pooled buffer is built from this stream and mLength, and its first mLength
                // bytes are copied into a fresh array that the caller owns.
                pooledByteBuffer = PoolFactory.getInstance()
                        .getPooledByteBufferFactory().newByteBuffer(this, mLength);
                buffer = new byte[mLength];
                pooledByteBuffer.read(0, buffer, 0, mLength);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    reset();
                    // The pooled buffer is closed after the copy to release it.
                    if (pooledByteBuffer != null) {
                        pooledByteBuffer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return buffer;
        }

        @Override
        public int length() {

            // Returns the length given at construction, not a count of the bytes still available.
            return mLength;
        }
    }

}
