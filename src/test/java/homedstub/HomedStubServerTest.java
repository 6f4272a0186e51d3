/*
 * Sends the app's own requests through ServiceHelper to the HomedAPI urls served by
 * HomedStubServer, and checks the answers. A new server is started before each test and stopped
 * after it. The login test lists the users of the box's home, logs in, and looks up the user by
 * access token. It then checks that a wrong password and a user of another home are refused. The
 * tree test fetches the column tree, finds the films column, and pages through its programmes four
 * at a time.
 */
package homedstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.melsadex.android.TestEnviromentUtils;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.HashUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's own requests, through ServiceHelper and the HomedAPI urls, against the stand-in that
 * startAndPointApp() points them at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomedStubServerTest {
    /**
     * Started in start and stopped in stop, so each test gets its own server.
     */
    private HomedStubServer stub;

    @Before
    public void start() throws Exception {
        stub = HomedStubServer.startAndPointApp();
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void loginTakesTheRightPasswordOfAUserOfTheBoxsHomeOnly() {
        // device() identifies the box; the answer gives its home, bound user and user list.
        Home home = call(HomedAPI.ACCOUNT_USER_GET_LIST, device(), Home.class);
        assertTrue(home.isSuccess());
        assertEquals(2, home.user_list.size());

        // login() sends the MD5 of the password, not the plain text.
        RespLogin login = login(home.bind_user_name, "111111");
        assertTrue(login.isSuccess());
        assertEquals(home.home_id, login.home_id);
        RequestParams byToken = new RequestParams();
        byToken.put("accesstoken", login.access_token);
        assertEquals(home.bind_user_name, call(HomedAPI.ACCOUNT_USER_GET_INFO, byToken, User.class).user_name);

        RespLogin wrong = login("bob", "202424");
        assertFalse(wrong.isSuccess());
        assertNull(wrong.access_token);
        // The same account succeeds with the right password, so the failure above came from the
        // password alone.
        assertTrue(login("bob", "111111").isSuccess());
        assertFalse("a user of the other home", login("carol", "111111").isSuccess());
    }

    @Test
    public void aColumnOfTheTreeListsItsProgrammesPageByPage() {
        RequestParams tree = device();
        // Only the first entry of type_list is used as the root.
        tree.put("label", "0");
        tree.put("depth", "3");
        ProgramType root = call(HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST, tree, RespProgramTypeList.class).type_list.get(0);
        ProgramType movies = root.findChild("电影");
        assertEquals(3, movies.children.size());

        // Pages are 1-based, 4 per page: 11 programmes give pages of 4, 4 and 3, and page 4 is
        // empty.
        RespProgramList first = page(movies, 1);
        RespProgramList last = page(movies, 3);
        assertEquals(11, first.total);
        assertEquals(4, first.list.size());
        assertEquals(3, last.list.size());
        // Different first ids show page 3 is not a repeat of page 1.
        assertNotEquals(first.list.get(0).id, last.list.get(0).id);
        assertEquals(0, page(movies, 4).list.size());
    }

    private RespProgramList page(ProgramType label, int index) {
        RequestParams params = device();
        // The column is chosen by its numeric id, sent as a string.
        params.put("label", String.valueOf(label.id));
        params.put("pageidx", String.valueOf(index));
        params.put("pagenum", "4");
        return call(HomedAPI.HOMED_PROGRAM_GET_LIST, params, RespProgramList.class);
    }

    private RespLogin login(String account, String pwd) {
        RequestParams params = device();
        params.put("accounttype", "2");
        params.put("account", account);
        // The server compares this hash, so the plain password never goes into the request.
        params.put("pwd", HashUtils.calculateMD5(pwd));
        return call(HomedAPI.ACCOUNT_LOGIN, params, RespLogin.class);
    }

    /**
     * Every request built here starts from these two device parameters, and callers add their own
     * on top.
     */
    private static RequestParams device() {
        RequestParams params = new RequestParams();
        params.put("deviceno", TestEnviromentUtils.getHomedDeviceNo(null));
        params.put("devicetype", TestEnviromentUtils.getHomedDeviceType("1"));
        return params;
    }

    private static <T> T call(String url, RequestParams params, Class<T> type) {
        // A new helper for each call, so the root url set for one request does not carry over to
        // the next.
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setRootUrl(url);
        // The call is synchronous: the reply is parsed into the given type and returned on the
        // calling thread.
        return helper.callServiceSync(RuntimeEnvironment.getApplication(), params, type);
    }
}
