/*
 * Callback that takes a single string result through onResult.
 */
package app.ui;

public interface StringResultListener {
   void onResult(String s);
}
