package cn.melsadex.android.fragment;

/**
 * An activity whose fragments a {@link FragmentHelper} manages.
 */
public interface FragmentHolder {
    FragmentHelper getFragmentHelper();
}
