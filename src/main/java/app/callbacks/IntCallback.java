/*
 * Declares one callback method that receives an int error code.
 */
package app.callbacks;

public interface IntCallback  {
    void onError(int errorCode);
}
