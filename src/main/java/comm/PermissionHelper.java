package comm;

import android.Manifest;
import android.content.Context;

import bean.Permin;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public PermissionHelper(Context context) {
    }

    /**
     * The runtime permissions the manifest asks for: the avatar cache (helper.ImageCacheManger)
     * lives on external storage.
     */
    public List<Permin> getPermin() {
        List<Permin> list = new ArrayList<Permin>();
        list.add(new Permin(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        return list;
    }
}
