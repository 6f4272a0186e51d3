package ipanel.join.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import cn.melsadex.android.Log;

import ipanel.join.configuration.ConfigState;
import ipanel.join.configuration.Screen;
import ipanel.join.configuration.View;

/**
 * Shows a {@link Screen} of the current configuration: the widgets of its views, each created
 * from its class through the (Context, View) constructor.
 */
public class ScreenFragment extends Fragment {
    private static final String TAG = ScreenFragment.class.getSimpleName();
    private static final String ARG_SCREEN_ID = "screen_id";

    public static ScreenFragment createFragment(Screen screen) {
        ScreenFragment f = new ScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCREEN_ID, screen.getId());
        f.setArguments(args);
        return f;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String id = getArguments() != null ? getArguments().getString(ARG_SCREEN_ID) : null;
        Screen screen = ConfigState.getInstance().getConfiguration().findScreenById(id);
        if (screen == null || screen.getView() == null) {
            Log.w(TAG, "no screen " + id);
            return null;
        }
        return createView(inflater.getContext(), screen.getView());
    }

    /**
     * Creates the widget of a configured view and its children; a view without a class is a
     * {@link FrameLayout}, one whose class cannot be created is left out.
     */
    public static android.view.View createView(Context context, View data) {
        android.view.View view;
        try {
            String cls = data.getClassName() != null ? data.getClassName() : FrameLayout.class.getName();
            view = (android.view.View) Class.forName(cls).getConstructor(Context.class, View.class)
                    .newInstance(context, data);
        } catch (Exception e) {
            Log.w(TAG, "failed to create " + data.getClassName() + ", " + e);
            return null;
        }
        if (view instanceof ViewGroup) {
            for (View child : data.getChildren()) {
                android.view.View v = createView(context, child);
                if (v != null) {
                    ((ViewGroup) view).addView(v);
                }
            }
        }
        return view;
    }
}
