package comm;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bean.Permin;

import com.example.renrenstep.R;

import helper.BGHelper;
import helper.DBFriendHelper;

import java.util.List;

public class CommHelper {

    /** A loading dialog in the colours of gender ("M" or "F") showing msg; the caller shows it. */
    public static Dialog createLoadingDialog(Context context, String msg, String gender) {
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER);
        box.setPadding(40, 40, 40, 40);
        box.setBackgroundResource(BGHelper.setBackground(context, gender));
        box.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(msg);
        box.addView(text);
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setCancelable(false);
        dialog.setContentView(box);
        return dialog;
    }

    /** True when every permission of the list is granted. */
    public static boolean hasAllPermin(List<Permin> permins, Context context) {
        for (Permin permin : permins) {
            if (context.checkPermission(permin.getName(), Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Records a visit of page, with the time, in the local database's apm_sys_visit. */
    public static void insert_visit(Context context, String page) {
        DBFriendHelper db = new DBFriendHelper(context);
        db.getWritableDatabase().execSQL("insert into apm_sys_visit(page, tm) values(?, ?)",
                new Object[] {page, System.currentTimeMillis()});
        db.close();
    }
}
