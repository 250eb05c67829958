/*
 * Single no-argument callback interface, invoked through its aleterCallback method.
 */
package Interface;

public interface IAleterCallback {

    void aleterCallback();
}
