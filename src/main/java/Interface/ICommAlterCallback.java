/*
 * Single no-argument callback interface whose one method, callback, returns nothing.
 */
package Interface;

public interface ICommAlterCallback {

    void callback();
}
