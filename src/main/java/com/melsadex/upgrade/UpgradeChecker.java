/*
 * Asks a remote server whether a newer system image exists and, if one is offered, passes its
 * download URL to an upgrade service. startCheck first checks the installed image digest and ROM
 * build date, unless the check is forced. It then runs upgradeRunnable on its own HandlerThread,
 * which resolves the cloud host and POSTs a query to each address. A successful reply gives a
 * manifest URL; the manifest is saved to manifestFile and parsed, and its component entry gives
 * update_zip_url, which notifyUpgrade hands on in an Intent. All network and parse steps run one
 * after another on that thread and share state through forceUpgrade, mcontext, manifest_url and
 * update_zip_url.
 */
package com.melsadex.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Used as a single instance obtained from getInstance. startCheck must run with a Context before
 * any reply can reach notifyUpgrade, because that method uses mcontext.
 */
public class UpgradeChecker {

    private String TAG = "[upgrade]check";

    /**
     * Created lazily by getInstance, which takes no lock.
     */
    private static UpgradeChecker checker = null;
    /**
     * Host name resolved on every run of upgradeRunnable; each address it resolves to gets its own
     * query.
     */
    private String ipanelCloudUri = "cloudsvc.example";
    private Context mcontext = null;

    /**
     * Set by startCheck. When true, paserConfigComponet drops an offered image whose sha1 equals
     * the installed one. When false no such comparison happens there, because startCheck has
     * already required the installed digest or build date to match its fixed values.
     */
    private boolean forceUpgrade = false;
    /**
     * startCheck posts to this handler, and upgradeRunnable uses it to post its own retries, so it
     * must exist before upgradeRunnable first runs.
     */
    Handler upgradeHandler;
    private HandlerThread upgradeThread;

    /**
     * Both URLs are written by the parsers and then read by the download and notify steps.
     */
    private String manifest_url = null;
    private String update_zip_url = null;

    /**
     * Static and reassigned on every getInstance call; checkManifestInfo writes the manifest here,
     * so getInstance must have run before any download.
     */
    static File manifestFile = null;

    // retry interval when the cloud host cannot be resolved
    private int DELAY_TIME = 10000; 

    /**
     * Runs on upgradeThread. If resolution yields no address it re-posts itself after DELAY_TIME
     * and tries again. Once addresses exist it queries each in turn on port 10080 and does not
     * reschedule, so a single successful resolution ends the loop even if every query fails.
     */
    Runnable upgradeRunnable = new Runnable() {
        public void run() {
           Log.i(TAG,"test upgrade start............");
            List<String> ips = getIpanelCloudIps(ipanelCloudUri);
            // getIpanelCloudIps returns an empty list rather than null when the name cannot be
            // resolved, so the empty case is the retry path.
            if(ips == null || ips.size() == 0){
                upgradeHandler.postDelayed(upgradeRunnable, DELAY_TIME);
                return;
            }
            for(String serverip:ips){
                String queryUrl = "http://" + serverip + ":10080" + "/query";
                queryStart(queryUrl);
            }
        }  
    };
    /**
     * Returns the shared instance and resets manifestFile on every call, so the manifest path is
     * set even when the instance already existed.
     */
    public static UpgradeChecker getInstance(){
        manifestFile = new File("/otapackage/apk_manifest_ok");
        if(checker == null){
            checker = new UpgradeChecker();
        }
        return checker;
    }

    /**
     * With force false, the check goes on if either the installed digest or the ROM build date
     * equals its fixed value; it returns early only when both differ. With force true these gates
     * are skipped, and the later sha1 comparison in paserConfigComponet takes their place.
     */
    public void startCheck(Context context, boolean force) {
        if(!force){
            String currentSha1 = getLastUpdateZipSha1();
            String romdate = getRomDate();
            if(!"7087fbb18b059f2d200e2fd15b9e098b".equalsIgnoreCase(currentSha1)
                && !"Tue Mar 17 09:08:43 CST 2020".equalsIgnoreCase(romdate)){
                Log.i(TAG,"currentSha1="+currentSha1+ ",this patch only use for this sha1: 7087fbb18b059f2d200e2fd15b9e098b");
                Log.i(TAG,"romdate="+romdate+ ",this patch only use for this date:Tue Mar 17 09:08:43 CST 2020");
                return;
            }
        }else{
            Log.i(TAG,"force upgrade check!!!!");
        }
        
        // These fields are stored before the runnable is posted, because the new thread may start
        // using them at once.
        forceUpgrade = force;
        mcontext = context;
        // Network work runs on this dedicated looper thread instead of the caller's thread.
        upgradeThread = new HandlerThread("upgradeThread");
        upgradeThread.start();
        upgradeHandler = new Handler(upgradeThread.getLooper());
        upgradeHandler.removeCallbacks(upgradeRunnable);
        upgradeHandler.post(upgradeRunnable);
    }

    /**
     * Formats eth0's hardware address as colon-separated lowercase hex, so bytes 0x00 0x1A 0xB3
     * become "00:1a:b3". %02x prints a negative byte as its unsigned value, so (byte)0xB3 gives
     * "b3". A fixed placeholder is returned if eth0 is absent, has no address, or the lookup
     * throws.
     */
    private String getEthMac() {
        String macStr = null;
        NetworkInterface ethernetInterface;
        try {
            ethernetInterface = NetworkInterface.getByName("eth0");
            byte[] macBytes = (ethernetInterface != null) ? ethernetInterface.getHardwareAddress() : null;
            if (macBytes == null) {
                return "aa:bb:cc:dd:ee:ff";
            }
            StringBuilder res1 = new StringBuilder();
            for (int i = 0; i < macBytes.length; i++) {
                res1.append(String.format("%02x:", macBytes[i]));
            }
            // Drops the trailing colon left by the loop; an empty byte array skips this and yields
            // an empty string, not the placeholder.
            if (res1.length() > 0) {
                res1.deleteCharAt(res1.length() - 1);
            }
    
            macStr = res1.toString();
            System.out.println("mac: " + macStr);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return (macStr != null) ? macStr : "aa:bb:cc:dd:ee:ff";
    }    
    
    /**
     * Builds the query body by hand; with MAC m it yields {"action": "query","from": "stb","type":
     * "stb","stb_type": "android","tmsn": "m"}. getEthMac returns only hex digits and colons, so
     * the value needs no escaping.
     */
    private String getRequestJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"action\": \"query\",");
        sb.append("\"from\": \"stb\",");
        sb.append("\"type\": \"stb\",");
        sb.append("\"stb_type\": \"android\",");
        sb.append("\"tmsn\": \"");
        sb.append(getEthMac());
        sb.append("\"}");
        Log.i(TAG, sb.toString() + "");
        return sb.toString();
    }

    /**
     * Sends the query to one server address and, on HTTP 200, parses the reply while the
     * connection is still open. The finally block disconnects only after check_query_respone, and
     * any manifest download it starts, has returned. Any exception is logged, and the caller's
     * loop moves on to the next address.
     */
    private void queryStart(String uri){
        Log.i(TAG,"queryStart uri:"+uri);
        if(uri == null){
            return;
        }
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(uri);
    
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000); // 塞置连接超时时间
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST"); // 设置请求方式
            conn.setRequestProperty("Content-type", "application/json"); // 设置接收数据的格式
            // The URL holds a bare IP, so this header supplies the host name the server sees
            // instead of that IP.
            conn.setRequestProperty("Host", "update-server.example"); // 设置主机
            conn.setDoInput(true); // 设置是否从HttpURLConnection输入，默认值为 true
            conn.setDoOutput(true); // 设置是否使用HttpURLConnection进行输出，默认值为 false
            conn.connect(); // 开始连接
    
            // The body must be fully written and the stream closed before getResponseCode, which
            // reads the reply.
            OutputStream os = conn.getOutputStream(); // 取得输出流，并使用Writer写入
            PrintWriter out = new PrintWriter(os);
            out.print(getRequestJson());
            out.flush();
            out.close();
            os.close();
    
            int code = conn.getResponseCode();
            Log.d(TAG, "code = " + code);
            // Only 200 is parsed; any other code is logged and this address is given up.
            if (code == HttpURLConnection.HTTP_OK) {
                check_query_respone(conn);
                Log.i(TAG,"queryStart end");
            } else {
                Log.e(TAG, "http code = " + code);
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "queryStart error url = "+url+" error :"+e.getMessage());
            e.printStackTrace();
        }finally{
            if(conn != null)
                conn.disconnect();
        }
    
    }
    /**
     * Wraps the reply body in a JsonReader through an InputStreamReader, which uses the platform
     * default charset.
     */
    private void check_query_respone(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }
        InputStream inStream = null;
    
        try {
            inStream = conn.getInputStream(); // 通过输入流获取htmlinputstream流
            InputStreamReader in = new InputStreamReader(inStream);
            JsonReader jread = new JsonReader( in);
            paser_query_respone_json(jread);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.getMessage());
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a top-level object. "reply" is only logged. "result" is either an error string,
     * which is logged, or an object handed to paser_result. Other value types and unknown keys are
     * skipped so the reader stays aligned. A malformed body throws, and the exception is caught
     * here, which ends parsing.
     */
    private void paser_query_respone_json(JsonReader reader){
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tag = reader.nextName();
                if ("reply".equalsIgnoreCase(tag)) {
                    String replyResult = reader.nextString();
                    Log.i(TAG, "reply=" + replyResult);
                }else if("result".equalsIgnoreCase(tag)){
                    JsonToken t = reader.peek();
                    if(t == JsonToken.STRING){
                        String message= reader.nextString();
                        Log.i(TAG, "error message=" + message);
                    }else if(t== JsonToken.BEGIN_OBJECT){
                        paser_result(reader);
                    }else{
                        reader.skipValue();
                    }
                }else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * A manifest_url starts the manifest download at once, in the middle of parsing, so keys after
     * it are read only after that download and any upgrade notification finish.
     */
    private void paser_result(JsonReader reader){
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tag = reader.nextName();
                if ("manifest_url".equalsIgnoreCase(tag)) {
                    String url = reader.nextString();
                    if (url == null) {
                        return;
                    }
                    // Adds a slash only when the base lacks one: both .../ota and .../ota/ give
                    // .../ota/manifest.json.
                    if (url.endsWith("/")) {
                        manifest_url = url + "manifest.json";
                    } else {
                        manifest_url = url + "/manifest.json";
                    }
                    Log.i(TAG, "manifest_url=" + manifest_url);
                    startDownloadManifest();
                } else if ("config_digest".equalsIgnoreCase(tag)) {
                    String config_digest = reader.nextString();
                    Log.i(TAG, "config_digest=" + config_digest);
                } else {
                    reader.skipValue();
                }
    
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Fetches manifest_url with the default GET method; getResponseCode opens the connection
     * implicitly.
     */
    private void startDownloadManifest() {
        URL url;
        HttpURLConnection conn = null;
        try {
            url = new URL(manifest_url);
            conn = (HttpURLConnection) url.openConnection();
    
            conn.setConnectTimeout(10000); // 塞置连接超时时间
            conn.setReadTimeout(10000);
    
            conn.setRequestProperty("Connection", "Keep-Alive"); // 设置连接属性
    
            int code = conn.getResponseCode();
            Log.d(TAG, "startDownload code = " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                checkManifestInfo(conn);
            } else {
                Log.i(TAG, "Message:" + conn.getResponseMessage());
                return;
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception Message:" + e.getMessage());
            e.printStackTrace();;
        }finally{
            Log.i(TAG, "finally");
            if(conn != null){
                conn.disconnect();
            }
        }
    
    }
    /**
     * Copies the manifest body byte for byte into manifestFile, then reads that file back for
     * parsing, so the last fetched manifest stays on disk. If the file cannot be opened for
     * writing, the exception is logged and nothing is parsed.
     */
    private void checkManifestInfo(HttpURLConnection conn) {
    
        if (conn == null) {
            return;
        }
        InputStream inStream = null;
    
        try {
            inStream = conn.getInputStream(); // 通过输入流获取htmlinputstream流
            InputStreamReader in = new InputStreamReader(inStream);
            FileOutputStream out = new FileOutputStream(manifestFile);
            byte[] buffer = new byte[1204];
            int byteread;
            while ((byteread = inStream.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            out.close();
            JsonReader jread = new JsonReader(new FileReader(manifestFile));
            paserManifestjson(jread);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.getMessage());
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads componet.android.rom.stb.sha1 from the local config file. Each break leaves its loop
     * as soon as the wanted key is handled, and the reader is closed without reading the rest.
     * Returns null when the file is missing or unparsable, or the key path is absent.
     */
    private String getLastUpdateZipSha1(){
        String sha1 = null;
        try {
            FileReader fr = new FileReader("/zap/data/ZapStb/data/config");
            JsonReader reader = new JsonReader(fr);
            String tag;
            reader.beginObject();
            while (reader.hasNext()) {
                tag = reader.nextName();
                if ("componet".equalsIgnoreCase(tag)) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        tag = reader.nextName();
                        if("android.rom.stb".equalsIgnoreCase(tag)){
                            reader.beginObject();
                            while (reader.hasNext()) {
                                tag = reader.nextName();
                                if ("sha1".equalsIgnoreCase(tag)) {
                                    sha1 = reader.nextString();
                                    break;
                                }else{
                                    reader.skipValue();
                                } 
                            }
                            break;
                        }else{
                            reader.skipValue();
                        }
                    }
                    break;
                }else{
                    reader.skipValue();
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "FileNotFoundException !!!");
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "e:" + e.getMessage());
        } 
        return sha1;
    }

    /**
     * A target other than stb stops parsing, but only for keys after it; a componet key earlier in
     * the object has already been processed.
     */
    private void paserManifestjson(JsonReader reader){
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String tag = reader.nextName();
                if ("target".equalsIgnoreCase(tag)) {
                    String target = reader.nextString();
                    if("stb".equalsIgnoreCase(target)){
                        continue;
                    }else{
                        return;//not match   stb
                    }
                }else if ("componet".equalsIgnoreCase(tag)) {
                    paserConfigComponet(reader);
                }else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    
    }

    /**
     * Inside componet, only android.rom.stb is inspected. Its url key sets update_zip_url and
     * calls notifyUpgrade at once. In force mode, a sha1 equal to the installed one returns before
     * later keys are read, so the url is skipped only when sha1 comes before it.
     */
    private void paserConfigComponet(JsonReader reader){
        try {
            String tag;
            reader.beginObject();            
            while (reader.hasNext()) {
                tag = reader.nextName();
                Log.i(TAG,"tag = "+tag);
                if("android.rom.stb".equalsIgnoreCase(tag)){
                    reader.beginObject();
                    while (reader.hasNext()) {
                        tag = reader.nextName();
                        Log.i(TAG,"tag = "+tag);
                        if ("sha1".equalsIgnoreCase(tag)) {
                            String sha1 = reader.nextString();
                            Log.i(TAG, "new update.zip sha1 = " + sha1);
                            if (forceUpgrade && sha1 != null) {
                                String lastZipSha1 = getLastUpdateZipSha1();
                                Log.i(TAG, "old update.zip sha1 = " + lastZipSha1);
                                if(sha1.equalsIgnoreCase(lastZipSha1)){
                                    Log.i(TAG, "the same update.zip sha1 info...do not upgrade!!!");
                                    return;
                                }
                            }
                        } else if ("url".equalsIgnoreCase(tag)) {
                            String url = reader.nextString();
                            if(url == null){
                                return;
                            }
                            // Same slash rule as the manifest: .../rom gives .../rom/update.zip.
                            if(url.endsWith("/")){
                                update_zip_url = url+"update.zip";
                            }else{
                                update_zip_url = url+ "/update.zip";  
                            }
                            Log.i(TAG,"update_zip_url="+update_zip_url);
                            notifyUpgrade();
                        }else{
                            // Any other key is read as a string; a nested object or array here
                            // throws, which ends parsing through the catch below.
                            String v = reader.nextString();
                            Log.i(TAG,"v = "+v);
                        }
                    }
                    reader.endObject();
                }else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    /**
     * Starts the explicitly named IPUpgradeService with the update.zip URL as path and type force;
     * mcontext must already be set by startCheck. The service is started first, so a failing toast
     * is only logged and does not undo it.
     */
    private void notifyUpgrade(){
        Log.i(TAG,"<<<<<<<<<<<<<< notifyUpgrade >>>>>>>>>>>>>>");
        Intent i1 = new Intent();
        i1.setClassName("com.melsadex.upgrade","com.melsadex.upgrade.ip.IPUpgradeService");
        i1.putExtra("type","force");
        i1.putExtra("path",update_zip_url);
        
        mcontext.startService(i1);
        try {
            Toast.makeText(mcontext,"new rom version!",Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves every address of the name and returns each as text; on failure it returns an empty
     * list, never null.
     */
    private static List<String> getIpanelCloudIps(String name) {
        List<String> ips = new ArrayList<String>();
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(name);
            for (InetAddress inetAddress : addresses) {
                ips.add(inetAddress.getHostAddress());
            }
        } catch (UnknownHostException e) {
            System.err.println("Unable to find: " + name);
        }
        return ips;
    }
    /**
     * Reads ro.build.date, with a fixed fallback text when it is unset. The value is trimmed so
     * surrounding spaces do not upset the case-insensitive comparison in startCheck.
     */
    private static String getRomDate(){
        String date = SystemProperties.get("ro.build.date", "unkown date");
        return date.trim();
    }

}
