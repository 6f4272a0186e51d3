// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A server reply {"code", "message", "result"}. */
public class NewBaseEntity<T> {
    public int code;
    public String message;
    public T result;

    public static <T> NewBaseEntity<T> getJsonObject(String body, Class<T> resultClass) {
        JSONObject o = JSON.parseObject(body);
        NewBaseEntity<T> e = new NewBaseEntity<>();
        e.code = o.getIntValue("code");
        e.message = o.getString("message");
        e.result = o.getObject("result", resultClass);
        return e;
    }
}
