/*
 * Common abstract superclass for the app's fragments; it adds nothing to the support-library
 * Fragment.
 */
package com.raldavex.moneywise;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

}
