package helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import comm.BaseAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files kept in the external storage folder of the given name, each under the last path
 * segment of its key or URL, so "http://host/mem/a.png" and "a.png" are one entry.
 */
public class ImageCacheManger {

    public interface IdownImageCallback {
        void finished(Bitmap map);
    }

    private final File dir;

    public ImageCacheManger(String name) {
        dir = new File(Environment.getExternalStorageDirectory(), name);
    }

    /** The file that keeps key's image, whether or not it is there yet. */
    public File file(String key) {
        return new File(dir, key.substring(key.lastIndexOf('/') + 1));
    }

    /** The stored bitmap, or null when there is none. */
    public Bitmap getCachedBitmap(String key) {
        File f = file(key);
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /**
     * Downloads url off the main thread, stores it and hands the bitmap to callback on the main
     * thread; null when the download or the decoding fails.
     */
    public void downData(final String url, final IdownImageCallback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... v) {
                try {
                    byte[] data = BaseAsyncTask.read(BaseAsyncTask.open(url));
                    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        dir.mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file(url))) {
                            out.write(data);
                        }
                    }
                    return bitmap;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                callback.finished(bitmap);
            }
        }.execute();
    }
}
