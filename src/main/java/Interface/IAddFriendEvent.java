/*
 * Single-method callback that receives an integer result code through handler.
 */
package Interface;

public interface IAddFriendEvent {
    void handler(int code);
}
