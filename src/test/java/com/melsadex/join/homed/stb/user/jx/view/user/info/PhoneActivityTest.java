package com.melsadex.join.homed.stb.user.jx.view.user.info;

import static com.melsadex.join.homed.stb.account.admin.AdminSettingsFragmentTest.press;
import static com.melsadex.join.homed.stb.user.jx.view.user.member.MemberActivityTest.openMemberInfo;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.ui.user.R;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** 联系方式 on the info page: a new number is bound after the picture code and the SMS code, to the old and the new number, and the page shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneActivityTest {

    @Test
    public void bindsTheNewNumberOnceItsCodesAreRight() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        ActivityController<HostActivity> host = openMemberInfo(server);
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(host.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        Activity info = host.get().getCurrentActivity();
        Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity phone = Robolectric.buildActivity(PhoneActivity.class, request).setup().get();
        settle(1000);

        // a wrong picture code sends no SMS, and the page stays at the picture code
        confirm(phone, "0000".equals(server.lastPictureCode()) ? "1111" : "0000");
        assertNull(server.lastSmsCode("alice"));
        assertTrue(texts(phone.getWindow().getDecorView()).contains("点击右侧图片更换验证码"));

        phone.findViewById(R.id.img_code).performClick();
        settle(500);
        confirm(phone, server.lastPictureCode());
        confirm(phone, server.lastSmsCode("alice"));
        confirm(phone, "13900002222");
        confirm(phone, server.lastPictureCode());
        confirm(phone, server.lastSmsCode("alice"));
        assertEquals("13900002222", server.getData().userByName("alice").telephone);
        assertTrue(phone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        // the info page shows the number it is handed back
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
        assertTrue(texts(info.getWindow().getDecorView()).contains("13900002222"));
    }

    /** The code (or number) typed in the page's field, then 确定. */
    private static void confirm(Activity phone, String code) throws InterruptedException {
        ((TextView) phone.findViewById(R.id.user_pic_code_edit)).setText(code);
        phone.findViewById(R.id.confirm_tv).performClick();
        settle(500);
    }
}
