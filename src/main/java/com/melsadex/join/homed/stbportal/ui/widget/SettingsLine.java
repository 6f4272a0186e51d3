/*
 * Builds the list of items for a settings row and shows them in the base line's horizontal grid,
 * then turns clicks on those items into activity launches. setLineEntry lets the base class handle
 * the entry, then rebuilds the list and sets a new grid adapter. The list comes from the theme's
 * "mytv" column "settings" static data when present, otherwise from five built-in entries. The
 * host object gives the grid its page widths, column spans, item layout and click handling. A
 * click launches the item's intent string if it has one, otherwise it chooses a target from the
 * item's numeric id.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.melsadex.android.util.IntentUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsLine extends BaseLine {
    /**
     * Replaced by a new list on every generateList call, so each setLineEntry shows only the items
     * for the latest configuration.
     */
    List<Program> list;

    public SettingsLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public SettingsLine(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void setLineEntry(LineEntry entry) {
        super.setLineEntry(entry);
        generateList();
        showItems(list);
    }
    private void generateList(){
        list = new ArrayList<>();

        //check if there are settings tag
        ThemeManager.PortalColumnConfig pc = ThemeManager.mainTheme.getColumnConfig("mytv");
        String tag = "settings";
        // All three checks must pass to use the theme data; a missing column config, missing
        // static data or missing "settings" key falls back to the built-in entries.
        if(pc != null && pc.staticLineData != null && pc.staticLineData.containsKey(tag)){
            List<ThemeManager.PortalStaticItem> items = pc.staticLineData.get(tag);
            for(ThemeManager.PortalStaticItem pi : items){
                // No drawable is passed; the icon is a URL resolved through ThemeManager, and the
                // item's intent string is kept so onClick can launch it directly.
                Program pm = new SpecialAction(pi.name, pi.id, null, ThemeManager.resolveUrl(pi.icon), pi.intent);
                list.add(pm);
            }
        }else{
            // Built-in entries carry ids 2, 3, 3, 3 and 1 and no intent string, so clicks on them
            // go through the id switch in onClick, where ids 1 to 3 all open settings.
            list.add(new SpecialAction("网络设置",2L, getResources().getDrawable(R.drawable.portal_ic_wifi)));
            list.add(new SpecialAction("图像与声音",3L, getResources().getDrawable(R.drawable.portal_ic_av_settings)));
            list.add(new SpecialAction("通用设置",3L, getResources().getDrawable(R.drawable.portal_ic_general_settings)));
            list.add(new SpecialAction("个性化设置",3L, getResources().getDrawable(R.drawable.portal_ic_personal_setting)));
            list.add(new SpecialAction("全部", 1L, getResources().getDrawable(R.drawable.portal_ic_all)));
        }
    }

    private void showItems(List<Program> list) {
        hGridView.setAdapter(new ProgramGridAdapter(imgFetcher, host, list));
    }

    private void showEmpty() {

    }

    ProgramAdapter.AdapterHost host = new BaseLineAdapterHost() {

        @Override
        public void onFocusChange(View v, boolean has2Focus) {
            // Posting defers the title update until after the current focus change has been
            // handled.
            v.post(new Runnable() {
                @Override
                public void run() {
                    updateTitleDisplay();
                }
            });
        }

        @Override
        public float getPageWidth(int position) {
            // On odd lines the first item is wider, and getGridChildXSize gives it 2 columns; both
            // methods test the same condition so width and span stay in step.
            if(isOddLine() && position == 0){
                return 0.32155478f;
            }
            return 0.15194346f;
        }

        @Override
        public int getGridChildXSize(int position) {
            if(isOddLine() && position == 0){
                return 2;
            }
            return super.getGridChildXSize(position);
        }

        @Override
        public int getItemLayoutId() {
            return layout;
        }

        @Override
        public boolean onClick(View v) {
            try {
                // A view without an ItemHolder tag, or a holder with null data, throws here and is
                // caught by the outer catch, which still returns true.
                ItemHolder holder = (ItemHolder) v.getTag();
                if (holder.data instanceof SpecialAction) {
                    SpecialAction sa = (SpecialAction) holder.data;
                    // A non-empty intent string always ends the click here with true, even if
                    // parsing or launching failed, so the id switch is skipped for such items.
                    if (!TextUtils.isEmpty(sa._intent)) {
                        try {
                            if(sa._intent.startsWith("intent://")){
                                Intent intent = IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(sa._intent));
                                if(intent != null) {
                                    // NEW_TASK lets the launch work from a context that may not be
                                    // an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    v.getContext().startActivity(intent);
                                }
                            }else{
                                JSONObject obj = new JSONObject(sa._intent);
                                Intent intent = IntentUtils.fromJson(v.getContext(), obj);
                                if(intent != null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    v.getContext().startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
                // The id is cast to int: 1 to 3 open settings, 4 and 5 open a fixed activity in
                // another package, 6 opens DVB search; any other id does nothing.
                switch ((int)holder.data.id){
                    case 1:
                    case 2:
                    case 3:
                        EntryRouter.openSettings(v.getContext());
                        break;
                    case 4:
                    case 5:
                        Intent intent = new Intent();
                        intent.setClassName( "com.telink.sig.mesh.demo"
                                , "com.telink.sig.mesh.demo.ui.MainActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(intent);
                        break;
                    case 6:
                        // Reuses the intent variable declared in the case 4 branch, since all
                        // cases share the switch's scope.
                        intent = EntryRouter.getDvbSearch();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(intent);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };
}
