/*
 * Downloads an update package on a worker thread, shows its percentage in a modal dialog, and
 * hands the finished file to the package installer. showDownloadDialog builds the progress bar and
 * dialog that the download later touches through the main-thread handler, and only then starts the
 * thread. Cancel only sets the volatile flag, which the read loop checks before each chunk.
 */
package com.ZalteZa.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version of the app into the app's folder, showing the progress in a dialog, and
 * offers the file to the installer once it is complete.
 */
public class UpdateManager {

	private final Context mContext;
	private final String apkUrl;
	/**
	 * Bound to the main looper so progress updates and the final dismissal run on the UI thread,
	 * not on the download thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;
	private ProgressBar mProgress;
	private AlertDialog downloadDialog;
	private final File apkFile;

	public UpdateManager(Context context, String apkUrl) {
		this.mContext = context;
		this.apkUrl = apkUrl;
		apkFile = new File(context.getExternalFilesDir(null), "update.apk");
	}

	public void showDownloadDialog() {
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		downloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载新版本").setView(mProgress)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelled = true;
					}
				}).create();
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			apkFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(apkFile);
			byte[] buffer = new byte[8192];
			int count = 0;
			int n;
			while (!cancelled && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				count += n;
				// With no Content-Length (length -1) the bar stays at 0; the long multiply matters
				// because count * 100 as an int would overflow past about 21.4 million bytes, e.g.
				// 5,000,000 of 10,000,000 bytes gives 50.
				final int percent = length > 0 ? (int) (count * 100L / length) : 0;
				handler.post(new Runnable() {
					public void run() {
						mProgress.setProgress(percent);
					}
				});
			}
			out.close();
			in.close();
			// A cancel ends the loop early, so done stays false: the dialog closes with no install
			// and no failure toast.
			done = !cancelled;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean complete = done;
		handler.post(new Runnable() {
			public void run() {
				downloadDialog.dismiss();
				if (complete) {
					installApk();
				} else if (!cancelled) {
					ToastUtil.toastShow(mContext, "下载失败");
				}
			}
		});
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
