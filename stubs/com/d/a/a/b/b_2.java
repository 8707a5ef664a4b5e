// Stand-in for the small okhttp helper library's FileCallBack (written with its shrunk name com.d.a.a.b.b_2): the
// response body goes to destDir/destFileName; a(float, long, int) hears the progress, a(File, int) the saved file and
// a(okhttp3.e_2, Exception, int) any failure, all on the main thread.
package com.d.a.a.b;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class b_2 {
    private final String destDir;
    private final String destFileName;

    public b_2(String destDir, String destFileName) {
        this.destDir = destDir;
        this.destFileName = destFileName;
    }

    /** onError. */
    public abstract void a(okhttp3.e_2 call, Exception e, int id);

    /** onResponse. */
    public abstract void a(File file, int id);

    /** inProgress: progress runs from 0 to 1 over total bytes (total -1 when the length is unknown). */
    public void a(float progress, long total, int id) {
    }

    /** Runs on the network thread. */
    public File saveFile(Response response, final int id) throws IOException {
        File dir = new File(destDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        final long total = response.body().contentLength();
        Handler main = new Handler(Looper.getMainLooper());
        byte[] buffer = new byte[8192];
        long done = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                final float progress = total > 0 ? done * 1f / total : 0;
                main.post(() -> a(progress, total, id));
            }
        }
        return file;
    }
}
