package manager;

import android.content.Context;

/**
 * android.widget.Toast taking its duration both Android's way (0 short, 1 long) and in
 * milliseconds: more than 2000 ms is a long toast, 2000 ms or less a short one.
 */
public class Toast {
    private final android.widget.Toast toast;

    private Toast(android.widget.Toast toast) {
        this.toast = toast;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        boolean isLong = duration == android.widget.Toast.LENGTH_LONG || duration > 2000;
        return new Toast(android.widget.Toast.makeText(context, text,
                isLong ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT));
    }

    public void show() {
        toast.show();
    }
}
