/*
 * Headless fragment kept on an activity under a fixed tag that owns one reusable Toast, shows
 * inflated layouts in it, and cancels it when the activity pauses.
 */
package com.melsadex.join.homed.stbportal;

import android.app.Activity;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.widget.Toast;

public class ToastFragment extends Fragment {
    public static final String TAG = ToastFragment.class.getSimpleName();
    protected Toast toast;

    public static ToastFragment get(Activity activity) {
        String tag = "_" + TAG + "_";
        // Tag is "_ToastFragment_". executePendingTransactions makes the add take effect at once,
        // so a second get in the same pass finds this fragment rather than adding another.
        ToastFragment dialog = (ToastFragment) activity.getFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ToastFragment();
            activity.getFragmentManager().beginTransaction().add(dialog, tag).commit();
            activity.getFragmentManager().executePendingTransactions();
        }
        return dialog;
    }

    @Override
    public void onPause() {
        // The field is cleared after cancelling, so the next getToast builds a fresh Toast.
        cancelToast();
        super.onPause();
    }

    public Toast getToast() {
        if (toast == null) {
            toast = new Toast(getActivity());
        }
        return toast;
    }

    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void showToast(int layout, int duration) {
        Toast toast = getToast();
        // Each call inflates layout anew with no parent and replaces the toast's previous view.
        toast.setView(LayoutInflater.from(getActivity()).inflate(layout, null));
        toast.setDuration(duration);
        toast.show();
    }
}
