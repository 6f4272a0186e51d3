/*
 * Each test starts the stub Homed server, opens the list_l2 entry in a host activity on a column
 * label, and settles for four seconds. It then inspects the visible texts, the layout or the page
 * state. Label 103 is the column used by most tests; 104 is a second label sent to the already
 * open page, and 1031 is a label whose page must close. Binding the collector service is declared
 * to fail in every test, and settle and texts are shared helpers.
 */
package com.melsadex.join.homed.stb.programs;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/** "list_l2" on a column shows its first label and that label's programmes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProgramsActivityTest {

    @Test
    public void showsTheFirstLabelsProgrammes() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        // EXTRA_LABEL carries the column's label id as a long; 103 is the column whose first label
        // is 动作.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_LIST_L2).putExtra(ProgramsActivity.EXTRA_LABEL, 103L)).setup().get();
        settle(4000);
        List<String> shown = texts(host.getWindow().getDecorView());
        // All conditions share one assertion whose message is the list of shown texts, so a
        // failure prints what was on screen. 欢乐假期 is a title outside the first label and must be
        // absent.
        assertTrue(shown.toString(), host.getCurrentActivity() instanceof ProgramsActivity
                && shown.containsAll(List.of("动作", "长城守望", "深海救援", "极速追击", "边境风云")) && !shown.contains("欢乐假期"));
    }

    @Test
    public void theProgrammesAreLaidOutOnTheScreen() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_LIST_L2).putExtra(ProgramsActivity.EXTRA_LABEL, 103L)).setup().get();
        settle(4000);
        // The current fragment's view is the programme row; a positive height shows that layout
        // has run on it.
        View row = ((ProgramsActivity) host.getCurrentActivity()).getFragmentHelper().getCurrentFragment().getView();
        assertTrue(String.valueOf(row), row != null && row.getHeight() > 0);
    }

    @Test
    public void theFirstFocusedNameKeepsItsSizeAndPlace() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_LIST_L2).putExtra(ProgramsActivity.EXTRA_LABEL, 103L)).setup().get();
        settle(4000);
        // After settling, the view holding focus is the first programme's item.
        View focused = host.getWindow().getDecorView().findFocus();
        ArrayList<View> names = new ArrayList<>();
        // findViewsWithText appends to names, so the first entry is the focused name and the
        // second, added by the loop below, is an unfocused one.
        focused.findViewsWithText(names, "长城守望", View.FIND_VIEWS_WITH_TEXT);
        TextView name = (TextView) names.get(0);
        // Searches every sibling of the focused item, the focused one included, for the second
        // title.
        for (int i = 0; i < ((ViewGroup) focused.getParent()).getChildCount(); i++) {
            ((ViewGroup) focused.getParent()).getChildAt(i).findViewsWithText(names, "深海救援", View.FIND_VIEWS_WITH_TEXT);
        }
        // The focused name must not sit left of its parent's edge and must have the same text size
        // as the unfocused name.
        assertTrue(name.getLeft() + " " + name.getTextSize(), name.getLeft() >= 0 && name.getTextSize() == ((TextView) names.get(1)).getTextSize());
    }

    @Test
    public void aNewLabelForTheOpenPageShowsThatLabel() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_LIST_L2).putExtra(ProgramsActivity.EXTRA_LABEL, 103L)).setup().get();
        settle(4000);
        // The page is kept so the test can check that the new label reuses it rather than opening
        // another.
        Activity page = host.getCurrentActivity();
        // handleIntent hands the new entry with label 104 to the host that is already running.
        host.handleIntent(EntryRouter.getHostedEntry(HostActivity.ID_LIST_L2).putExtra(ProgramsActivity.EXTRA_LABEL, 104L));
        settle(4000);
        List<String> shown = texts(host.getWindow().getDecorView());
        // The same page must now show the new label's texts and no longer show the old label's
        // programme.
        assertTrue(shown.toString(), host.getCurrentActivity() == page
                && shown.containsAll(List.of("家庭", "山海故事")) && !shown.contains("长城守望"));
    }

    @Test
    public void aLabelWithoutChildrenClosesThePage() throws Exception {
        HomedStubServer.startAndPointApp();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(HostActivity.ID_LIST_L2).putExtra(ProgramsActivity.EXTRA_LABEL, 1031L)).setup().get();
        // The page is read before settling, since it may finish during the settle.
        Activity page = host.getCurrentActivity();
        settle(4000);
        // A label with no children must leave the page finished once loading has settled.
        assertTrue(String.valueOf(page), page instanceof ProgramsActivity && ((ProgramsActivity) page).isFinished());
    }
}
