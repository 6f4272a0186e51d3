package ipanel.join.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ipanel.join.configuration.ConfigState;
import ipanel.join.configuration.Screen;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 页面内嵌fragment
 */

public class FragmentPagerAdapter extends FragmentStatePagerAdapter {
    JSONArray mJsonArray;

    public FragmentPagerAdapter(FragmentManager fm, JSONArray initArray) {
        super(fm);
        mJsonArray = initArray;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Each entry must carry an "id" naming a Screen in the current configuration. A
            // missing id, a bad index or an unknown screen falls through to an empty fragment.
            String id = mJsonArray.getJSONObject(position).getString("id");
            Screen sc = ConfigState.getInstance().getConfiguration().findScreenById(id);
            if (sc != null) {
                return ScreenFragment.createFragment(sc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Fragment();
    }

    @Override
    public float getPageWidth(int position) {
        try {
            // "width" is this page's fraction of the pager width. When it is missing or not
            // numeric the page takes the full width.
            return (float) mJsonArray.getJSONObject(position).getDouble("width");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public int getCount() {
        return mJsonArray.length();
    }
}
