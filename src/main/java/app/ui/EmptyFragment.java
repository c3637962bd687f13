/*
 * Fragment subclass that adds only a public no-argument constructor to the base class.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public class EmptyFragment extends Fragment {

  public EmptyFragment() {
  }

}
