/*
 * Callback pair: one begins an operation, the other removes by position index.
 */
package Interface;

public interface IGroupOpration {

    void beginOpration();
    void remove(int position);
}
