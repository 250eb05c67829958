/*
 * Loads a bitmap asynchronously: the background step reads the cache, and the UI-thread step
 * downloads url on a miss, so callback receives either the cached or the downloaded bitmap.
 */
package helper;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageLoadAsy extends AsyncTask<String,Void,Bitmap> {

    public interface ImageLodeCallback{
        void  handler(Bitmap result);
    }
    private String url="";
    private ImageLodeCallback callback;
    private ImageCacheManger imageCacheManger;
    public ImageLoadAsy(ImageLodeCallback callback,String url) {
       imageCacheManger =new ImageCacheManger("stepic");
        this.callback=callback;
        this.url=url;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String[] filenms = url.split("/");
        // Only a url made solely of slashes, such as "/", splits into zero pieces; the lookup key
        // is params[0], not url.
        if(filenms.length<=0){
            return null;
        }else{
            return imageCacheManger.getCachedBitmap(params[0]);
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        if (result == null) {
            // A null result, from a cache miss or the check above, triggers the download.
            imageCacheManger.downData(url,new ImageCacheManger.IdownImageCallback() {
                @Override
                public void finished(Bitmap map) {
                    callback.handler(map);
                }
            });
        } else {
            callback.handler(result);
        }
    }
}
