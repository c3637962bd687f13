// Stand-in for Play services ApiException (the app's build named it d1.b_2): carries the
// Status (field a) whose status code is a_3.
package d1;

public class b_2 extends Exception {
    public final Status a;

    public b_2(int statusCode) {
        a = new Status();
        a.a_3 = statusCode;
    }

    public static class Status {
        public int a_3;
    }
}
