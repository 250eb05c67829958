/*
 * Single no-argument callback invoked through OnRefresh, passing no data along.
 */
package Interface;

public interface IOnStepListener {

    void OnRefresh();
}
