// Stand-in for Play services tasks OnCompleteListener (the app's build named it t1.b_2):
// the location settings check reports to it.
package t1;

public interface b_2<T> {
    /** onComplete(task) */
    void a(i_2<T> task);
}
