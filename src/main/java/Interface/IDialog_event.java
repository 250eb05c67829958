/*
 * Two-method callback pair letting an implementer react to confirm or cancel.
 */
package Interface;

public interface IDialog_event {
        void confirm();
        void cancel();
    }
