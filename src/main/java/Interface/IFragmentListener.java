/*
 * Single no-argument callback interface; implementers act when callback is invoked.
 */
package Interface;

public interface IFragmentListener {

    void callback();
}
