/*
 * Empty Fragment subclass with no added behavior, used as a shared base type.
 */
package com.aldanix.nav.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
