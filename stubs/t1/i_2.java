// Stand-in for Play services tasks Task (the app's build named it t1.i_2): a finished task
// holding either its result or the ApiException it failed with.
package t1;

public class i_2<T> {
    public T result;
    public d1.b_2 failure;

    /** getResult(ApiException.class): the result, or the failure thrown. */
    public T b(Class<?> exceptionType) throws d1.b_2 {
        // exceptionType is ignored here; Play services throws the failure as is only when it is of
        // that type.
        if (failure != null) throw failure;
        return result;
    }
}
