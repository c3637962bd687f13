// Stand-in for Play services LocationSettingsResponse (the app's build named it q1.c_2).
package q1;

/**
 * Empty, unlike LocationSettingsResponse, which offers getLocationSettingsStates.
 */
public class c_2 {
}
