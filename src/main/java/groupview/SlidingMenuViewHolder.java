package groupview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A sliding panel: inflates getLayoutID(), hands the root to findView, and tells the listener
 * when the getCancelID() view is clicked. Its owner places getView() on screen.
 */
public abstract class SlidingMenuViewHolder {
    protected Activity context;
    private final View root;

    public SlidingMenuViewHolder(Activity context, final InfoViewBuilder.EventListener listener) {
        this.context = context;
        root = LayoutInflater.from(context).inflate(getLayoutID(), null);
        findView(root);
        root.findViewById(getCancelID()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    public View getView() {
        return root;
    }

    protected abstract int getLayoutID();

    protected abstract int getCancelID();

    protected abstract void findView(View rootView);
}
