/*
 * Uploads one local file to an FTP server on IntentService's background worker. Callers use
 * uploadFileByFtp, which packs the server, credentials and paths into Intent extras and starts the
 * service. onHandleIntent reads the extras back and checks the required ones, then connects, logs
 * in, switches to binary passive-mode transfer and stores the file. Logout and disconnect run in a
 * finally block whatever the upload did, and every outcome is only logged, with nothing reported
 * back to the caller.
 */
package com.melsadex.join.homed.operator;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FileUploadByFtpService extends IntentService {
    static final String TAG = FileUploadByFtpService.class.getSimpleName();

    /**
     * Keys under which the upload parameters travel in the Intent; the writer and the reader both
     * go through these constants.
     */
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_LOCAL_FILE_PATH = "local_file_path";
    public static final String EXTRA_REMOTE_FILE_NAME = "remote_file_name";

    /**
     * Returns as soon as the service is started; the upload happens later in onHandleIntent, and
     * IntentService handles queued calls one after another.
     */
    public static void uploadFileByFtp(Context context, String host, int port, String account, String password, String localFilePath, String remoteFileName) {
        Intent intent = new Intent(context, FileUploadByFtpService.class);
        intent.putExtra(EXTRA_HOST, host);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_LOCAL_FILE_PATH, localFilePath);
        intent.putExtra(EXTRA_REMOTE_FILE_NAME, remoteFileName);
        context.startService(intent);
    }

    public FileUploadByFtpService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras are left out of the log because they carry the password
        Log.d(TAG, "onHandleIntent intent = " + intent.cloneFilter().toUri(0));
        String host = intent.getStringExtra(EXTRA_HOST);
        int port = intent.getIntExtra(EXTRA_PORT, -1);
        String account = intent.getStringExtra(EXTRA_ACCOUNT);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        String localFilePath = intent.getStringExtra(EXTRA_LOCAL_FILE_PATH);
        String remoteFileName = intent.getStringExtra(EXTRA_REMOTE_FILE_NAME);

        Log.d(TAG, "onHandleIntent host = " + host + ";port = " + port + ";account = " + account
                +";password = ***" + ";localFilePath = " + localFilePath + ";remoteFileName = " + remoteFileName);

        // A null or empty host, account, password or local path, or a negative port, ends the
        // intent with only a log line; a missing port extra arrives here as -1 and is caught this
        // way.
        if(TextUtils.isEmpty(host) || port < 0 || TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(localFilePath)) {
            Log.d(TAG, "onHandleIntent return");
            return;
        }

        FTPClient client = new FTPClient();
        try {
            client.connect(host, port);
            int reply = client.getReplyCode();
            // Only a 2xx reply after connecting leads to login and upload; any other reply goes
            // straight to the cleanup in finally.
            boolean isPositiveCompletion = FTPReply.isPositiveCompletion(reply);
            Log.d(TAG, "onHandleIntent replyCode = " + reply +";isPositiveCompletion = " + isPositiveCompletion);
            if(isPositiveCompletion) {
                // The login result is only logged, so the transfer steps below run next in either
                // case.
                boolean status = client.login(account, password);
                Log.d(TAG, "onHandleIntent login status = " + status);
                // Binary type keeps the file's bytes unchanged in transit, and passive mode has
                // the client open the data connection to the server.
                client.setFileType(FTP.BINARY_FILE_TYPE);
                client.enterLocalPassiveMode();
                FileInputStream fileInputStream = new FileInputStream(localFilePath);
                status = client.storeFile(remoteFileName, fileInputStream);
                fileInputStream.close();
                Log.d(TAG, "onHandleIntent storeFile status = " + status);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "onHandleIntent e = " + e);
        }finally {
            try {
                boolean status = client.logout();
                Log.d(TAG, "onHandleIntent logout = " + status);
                if(client.isConnected()) {
                    Log.d(TAG, "onHandleIntent disconnect");
                    client.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "onHandleIntent e2 = " + e);
            }
        }
    }
}
