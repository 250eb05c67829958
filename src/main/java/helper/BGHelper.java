package helper;

import android.content.Context;

import com.example.renrenstep.R;

/**
 * The themed resources of a gender: "F" gets the female ones, anything else the male ones.
 */
public class BGHelper {

    private static boolean female(String gender) {
        return "F".equals(gender);
    }

    /** Action bar background. */
    public static int setBackground(Context context, String gender) {
        return female(gender) ? R.color.bar_f : R.color.bar_m;
    }

    public static int setButtonBackgroud(Context context, String gender) {
        return female(gender) ? R.drawable.btn_f : R.drawable.btn_m;
    }

    /** The resolved text colour. */
    public static int getColor(Context context, String gender) {
        return context.getResources().getColor(female(gender) ? R.color.text_f : R.color.text_m);
    }

    public static int setButtonHonor(Context context, String gender) {
        return female(gender) ? R.drawable.honor_f : R.drawable.honor_m;
    }

    /** Share card body background. */
    public static int setShare(Context context, String gender) {
        return female(gender) ? R.color.share_f : R.color.share_m;
    }
}
