/*
 * Catches uncaught exceptions process-wide. It writes a report of the app version, the Build
 * fields and the stack traces to a per-day crash-yyyy-MM-dd.log file, shows a toast, schedules
 * SplashActivity to start one second later and exits the app. init must run first: it stores the
 * context that every later step reads and installs this singleton as the default handler.
 * crashInfo is shared state: collectDeviceInfo fills it and buildCrashReport reads it.
 */
package com.evnerex.wawaji_android.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 异常捕获
 *
 */
@SuppressLint("SimpleDateFormat")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static String TAG = "MyCrash";
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    /**
     * Accumulates across crashes; later values overwrite earlier ones for the same key, and
     * nothing here clears it.
     */
    private Map<String, String> crashInfo = new HashMap<String, String>();
    /**
     * Shared by log file naming and isValidLogName, whose isValidDate call switches it to
     * non-lenient parsing.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The handler that was installed before init, kept so a crash can be passed on to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        context = ctx;
        // Read before the replacement, otherwise the previous handler could not be recovered.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // getString returns an empty string for a missing key, so logs are sent and pruned only
        // when a token is stored.
        if (!"".equals(PreferenceHelper.getString(ctx, "token"))) {
            sendCrashLogs(5);
            deleteOldLogs(5);
        }
    }

    public void sendCrashLogs(int days) {
        try {
            // Accepts logs dated on or after the cutoff. The ternary makes the offset negative
            // either way: days 5 and days -5 both give -5, which is five days ago. Comparing the
            // yyyy-MM-dd strings orders them by date.
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String fileDate = FileUtils.getFileNameWithoutExtension(filename);
                    String toDate = "crash-"
                            + DateUtils.getDateAfterDays(days < 0
                            ? days
                            : 0 - days);
                    return isValidLogName(fileDate)
                            && fileDate.compareTo(toDate) >= 0;
                }
            };
            String logsContent = FileUtils.readFiles(getCrashDir(), filenameFilter);

            if (logsContent != null && !"".equals(logsContent)) {
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("errcode", "4000");
                params.put("errdetail", logsContent);
                ApiClient.post("system/crashlog", params,
                        new ApiResponseHandler());
                // Uses the same filter, so exactly the files whose content was read and posted are
                // removed; this happens only when some content was found.
                FileUtils.deleteFiles(getCrashDir(), filenameFilter);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isValidLogName(String filename) {
        // Splits at the first hyphen, so crash-yyyy-MM-dd yields the yyyy-MM-dd part; a name
        // without a hyphen is rejected.
        int splitter = filename.indexOf('-');
        if (splitter == -1) {
            return false;
        }
        return DateUtils.isValidDate(filename.substring(splitter + 1),
                dateFormat);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, and only then, with a saved
        // handler, is the crash passed on. Every other case takes the restart path, including a
        // null throwable when no handler was saved.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {

            try {
                // Delays the exit while the toast thread runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }
            Intent intent = new Intent(context.getApplicationContext(),
                    SplashActivity.class);
            // NEW_TASK is an intent flag (the restart has no task to join); the PendingIntent
            // itself only needs to be immutable.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            AlarmManager mgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent restartIntent = PendingIntent.getActivity(
                    context.getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            // RTC uses wall-clock time and does not wake the device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                    restartIntent); // 1秒钟后重启应用

            ((BaseApplication) context.getApplicationContext()).exitApp();

        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        try {
            // Toast needs a Looper on its thread, so this thread prepares one and loops, letting
            // the toast show while the crashing thread carries on.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.makeText(context, "很抱歉,程序出现异常,将自动重启", Toast.LENGTH_LONG)
                            .show();
                    Looper.loop();
                }
            }.start();
            // Must come before buildCrashReport, which reads the crashInfo filled here.
            collectDeviceInfo(context);

            buildCrashReport(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True for any non-null throwable, even when collecting or writing failed.
        return true;
    }

    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                crashInfo.put("versionName", versionName);
                crashInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        // Static Build fields are read with get(null). A field whose value fails, for example a
        // null whose toString throws, is logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                crashInfo.put(field.getName(),
                        field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
    }

    private String buildCrashReport(Throwable ex) throws Exception {
        StringBuffer sb = new StringBuffer();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each report starts with a line break and a timestamp, so several crashes appended to
            // the same day's file stay apart.
            sb.append("\r\n" + sdf.format(new Date()) + "\n");
            for (Map.Entry<String, String> entry : crashInfo.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append(key + "=" + value + "\n");
            }

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            // Each cause in the chain is printed again after the top-level trace.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.flush();
            printWriter.close();
            String result = writer.toString();
            sb.append(result);
            return writeLogFile(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "an error occurred while writing file...", e);
            // When writing fails, one more write is tried with a note appended. If that also
            // throws, the exception propagates to handleException, which catches it.
            sb.append("an error occurred while writing file...\r\n");
            writeLogFile(sb.toString());
            return null;
        }

    }

    private String writeLogFile(String logContent) throws Exception {
        // One file per day: the date comes from dateFormat, and the append mode below adds later
        // crashes on the same day to that file.
        String logName = "crash-" + dateFormat.format(new Date()) + ".log";
        // When storage is unavailable nothing is written, but the name is still returned.
        if (FileUtils.isStorageAvailable()) {
            String path = getCrashDir();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(new File(path, logName), true);
            try {
                fos.write(logContent.getBytes());

                fos.flush();
            } finally {
                fos.close();
            }
        }

        return logName;
    }

    /**
     * Needs the context set by init. Uses the app's external "crash" files directory when external
     * storage is mounted, otherwise a crash folder under internal files.
     */
    public String getCrashDir() {
        String sdStatus = Environment.getExternalStorageState();
        String fileRoot;
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            fileRoot = context.getFilesDir() + File.separator + "crash";
        } else {
            fileRoot = context.getExternalFilesDir("crash").getAbsolutePath();
        }
        return fileRoot;
    }

    /**
     * Deletes valid logs dated on or before the cutoff, so the cutoff day is removed here too. In
     * init, sendCrashLogs runs first, so those logs are posted before they are deleted.
     */
    public void deleteOldLogs(final int days) {
        FileUtils.deleteFiles(getCrashDir(), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                String fileDate = FileUtils.getFileNameWithoutExtension(filename);
                String deleteToDate = "crash-"
                        + DateUtils.getDateAfterDays(days < 0 ? days : 0 - days);
                if (isValidLogName(fileDate)
                        && deleteToDate.compareTo(fileDate) >= 0) {
                    return true;
                }
                return false;
            }
        });
    }

}
