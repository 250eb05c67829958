/*
 * Callback pair reporting an outcome through logionsuccess or logionloser, without arguments.
 */
package Interface;

public interface ILoginCallbak {

    void logionsuccess();
    void logionloser();
}
