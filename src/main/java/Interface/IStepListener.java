/*
 * Single no-argument callback invoked through handlerStep, passing no data along.
 */
package Interface;

public interface IStepListener {

    void handlerStep();
}
