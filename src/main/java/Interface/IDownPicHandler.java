/*
 * Callback pair with separate no-argument methods, handler for success and failed for failure.
 */
package Interface;

public interface IDownPicHandler {
    void handler();
    void failed();
}
