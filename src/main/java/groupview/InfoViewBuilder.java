package groupview;

/**
 * Holds the listener of the app's sliding panels.
 */
public class InfoViewBuilder {

    public interface EventListener {
        /** The panel's cancel view was clicked. */
        void onCancel();
    }
}
