/*
 * Single no-argument callback whose handler method carries no data to the implementer.
 */
package Interface;

public interface IMessageBracastHandler {

    void handler();
}
