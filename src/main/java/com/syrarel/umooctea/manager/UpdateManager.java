/*
 * checkUpdate reads every setting when it is called, so the version codes, name, description and
 * the "url", "name" and "isForce" entries must all be set first. It compares the two version
 * codes, shows a horizontal progress dialog and copies the URL's bytes to the APK file on a plain
 * background thread. The outcome is posted back to the main looper, where the dialog closes and
 * either the installer starts or a failure toast shows.
 */
package com.syrarel.umooctea.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads the new APK (data "url") into the app's external files dir under data "name", then
 * hands it to the package installer. A forced update (data "isForce" = "true") cannot be cancelled.
 */
public class UpdateManager
{
    private Context mContext;
    private int mVersionCode;
    private int mOldVersionCode;
    private String mVersionName;
    private String mVersionDesc;
    /**
     * Only the keys "url", "name" and "isForce" are read in this class; any other key is stored
     * but unused here.
     */
    private HashMap<String, String> mData = new HashMap<String, String>();

    public UpdateManager(Context context)
    {
        mContext = context;
    }

    /**
     * Both codes start at 0, so if this is never called checkUpdate sees 0 <= 0 and does nothing.
     */
    public void setVersionCode(int versionCode, int oldVersionCode)
    {
        mVersionCode = versionCode;
        mOldVersionCode = oldVersionCode;
    }

    public void putData(String key, String value)
    {
        mData.put(key, value);
    }

    public void setVersionName(String versionName)
    {
        mVersionName = versionName;
    }

    public void setVersionDesc(String versionDesc)
    {
        mVersionDesc = versionDesc;
    }

    public void checkUpdate()
    {
        // A version code equal to or lower than the installed one stops here; for example 12
        // against 12 shows no dialog.
        if (mVersionCode <= mOldVersionCode)
            return;
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("正在下载新版本 " + mVersionName);
        dialog.setMessage(mVersionDesc);
        dialog.setMax(100);
        // Any value other than exactly "true", including a missing key, leaves the dialog
        // cancellable.
        dialog.setCancelable(!"true".equals(mData.get("isForce")));
        dialog.show();
        final File apk = new File(mContext.getExternalFilesDir(null), mData.get("name"));
        // The handler is bound to the main looper so that the dialog, toast and startActivity
        // below run on the UI thread, not on the download thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread()
        {
            @Override
            public void run()
            {
                boolean done = false;
                try
                {
                    URLConnection conn = new URL(mData.get("url")).openConnection();
                    // getContentLength gives -1 when the server sends no length; the check below
                    // then keeps the bar at 0.
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apk);
                    byte[] buffer = new byte[8192];
                    int n;
                    long loaded = 0;
                    while ((n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                        loaded += n;
                        // The product is computed in long, so large files do not overflow:
                        // 4,096,000 of 8,192,000 bytes gives 409,600,000 / 8,192,000 = 50.
                        if (total > 0)
                            dialog.setProgress((int) (loaded * 100 / total));
                    }
                    out.close();
                    in.close();
                    // This is reached only after both streams close without an exception; any
                    // failure leaves done false and leads to the toast.
                    done = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                final boolean succeed = done;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                        if (succeed)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            // NEW_TASK is needed because mContext may be a non-Activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(mContext, "新版本下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }
}
