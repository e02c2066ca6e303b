/*
 * Empty abstract fragment base that screens can extend to share one common parent type.
 */
package com.jalrito.utilscommon;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
