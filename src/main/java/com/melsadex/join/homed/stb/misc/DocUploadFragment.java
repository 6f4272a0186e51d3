/*
 * Uploads the file named by the "path" argument to the TUS upload URL and shows the returned
 * location as a QR code. onCreateView builds a tip text above a 400dp image. onActivityCreated
 * reads the whole file and uploads it on a worker thread, encodes the location into a bitmap, then
 * posts the result text and bitmap back to the UI thread.
 */
package com.melsadex.join.homed.stb.misc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ScreenCaptureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Document upload screen (hosted in StubActivityX): uploads the document or picture at the "path" argument, picked
 * from a USB disk, to the box's TUS upload server and shows the uploaded file's address as a QR code for a phone.
 */
public class DocUploadFragment extends BaseFragment {
    static final String TAG = DocUploadFragment.class.getSimpleName();

    private TextView tip;
    private ImageView qrCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        tip = new TextView(inflater.getContext());
        tip.setGravity(Gravity.CENTER);
        tip.setTextSize(24);
        root.addView(tip);
        qrCode = new ImageView(inflater.getContext());
        root.addView(qrCode, new LinearLayout.LayoutParams(SysUtils.dp2px(400), SysUtils.dp2px(400)));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the file's name is shown and sent as the upload name; the full path is used only to
        // read it.
        final File file = new File(getArguments().getString("path"));
        tip.setText("正在上传 " + file.getName());
        // Reading and uploading block, so they run off the UI thread.
        new Thread("doc-upload") {
            @Override
            public void run() {
                String location = null;
                Bitmap bmp = null;
                try {
                    // The whole file is read into memory before the upload. A QR code is encoded
                    // only when a location comes back, and any exception leaves location null so
                    // the screen reports failure.
                    location = ScreenCaptureUtils.upload(BusinessConfig.sTusUploadUrl, file.getName(), read(file));
                    if (location != null)
                        bmp = new QRCodeEncoder(location, SysUtils.dp2px(400)).margin(2).encodeAsBitmap();
                } catch (Exception e) {
                    Log.w(TAG, "upload " + file, e);
                }
                final String result = location == null ? "上传失败 " + file.getName() : "上传成功，扫码查看 " + file.getName();
                final Bitmap qr = bmp;
                // If the fragment has left its activity by now, the result is dropped.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tip.setText(result);
                        // On failure qr is null, which leaves the image empty.
                        qrCode.setImageBitmap(qr);
                    }
                });
            }
        }.start();
    }

    static byte[] read(File file) throws IOException {
        // The buffer is sized to the file length, and the loop repeats because read may return
        // fewer bytes than asked. It stops when the buffer is full or the stream ends; an empty
        // file gives an empty array.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
                off += n;
        }
        return data;
    }
}
