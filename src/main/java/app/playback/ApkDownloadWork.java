/*
 * Downloads an APK from an HTTPS URL into the file that ApkCache.apkFile gives for the file name,
 * reports progress, and returns either the absolute path or a failure wrapped in a kotlin Result.
 * create copies the captured url, cache, file name and callback into a fresh instance, and invoke
 * runs that instance's body at once; the body never suspends. If the target file is already
 * present, the download is skipped. Otherwise bytes stream into a temporary file in the app cache
 * directory, which is renamed onto the target only after the copy finishes, so a failed copy does
 * not reach the target path.
 */
package app.playback;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@DebugMetadata(c = "io.brararen.service.ApkDownloadManager$downloadApk$2", f = "ApkDownloadManager.kt", l = {}, m = "invokeSuspend")
public final class ApkDownloadWork extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Result<? extends String>>, Object> {
    public final String $fileName;
    // Optional callback that receives (bytes so far, total bytes); when it is null, every progress
    // report is skipped.
    public final Function2<Long, Long, Unit> $onProgress;
    public final String $url;
    public final ApkCache this$0;

    public ApkDownloadWork(String url, ApkCache apkCache, String fileName, Function2<? super Long, ? super Long, Unit> onProgress, Continuation<? super ApkDownloadWork> continuation) {
        super(2, (Continuation)continuation);
        this.$url = url;
        this.this$0 = apkCache;
        this.$fileName = fileName;
        this.$onProgress = (Function2<Long, Long, Unit>)onProgress;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>)(Continuation)new ApkDownloadWork(this.$url, this.this$0, this.$fileName, this.$onProgress, (Continuation)continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Result<? extends String>> continuation) {
        return ((ApkDownloadWork)(Object)this.create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ApkCache apkCache = this.this$0;
        String fileName = this.$fileName;
        String url = this.$url;
        // Rethrows if the coroutine was resumed with a failure, before any network or disk work
        // starts.
        ResultKt.throwOnFailure($result);
        Object outcome;
        try {
            if (!StringsKt.startsWith(url, "https://", true)) {
                Timber.Forest.w("APK download URL is not HTTPS, refusing: " + url);
                return new Result<>(ResultKt.createFailure(new SecurityException("APK download URL must be HTTPS: " + url)));
            }
            File file = apkCache.apkFile(fileName);
            boolean exists = file.exists();
            Function2<Long, Long, Unit> onProgress = this.$onProgress;
            // An existing file counts as complete without any check of its contents, and it is
            // reported as fully done by passing its length as both progress values.
            if (exists) {
                Timber.Forest.d("APK already downloaded: " + fileName);
                if (onProgress != null) {
                    onProgress.invoke(file.length(), file.length());
                }
                return new Result<>(file.getAbsolutePath());
            }
            Timber.Forest.d("Downloading APK: " + url + " -> " + fileName);
            // Download into a temporary cache file first, then move it into place
            File tempFile = new File(apkCache.getContext().getCacheDir(), "app_update_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_") + ".apk");
            // The temp name is the file name with every character other than letters, digits, dot,
            // underscore and hyphen turned into an underscore; for example "v1/2 b" gives
            // app_update_v1_2_b.apk. Any exception in this block deletes the temp file and returns
            // that exception as the failure.
            try {
                URLConnection uRLConnection = new URL(url).openConnection();
                // Timeouts are in milliseconds: 30 s to connect and 60 s for each blocking read.
                uRLConnection.setConnectTimeout(30000);
                uRLConnection.setReadTimeout(60000);
                // This is -1 when the server sends no length, and onProgress receives that -1
                // unchanged as the total.
                long contentLength = uRLConnection.getContentLengthLong();
                InputStream inputStream = uRLConnection.getInputStream();
                try {
                    FileOutputStream stream = new FileOutputStream(tempFile);
                    try {
                        // Copies in chunks of up to 8 KB; read returns -1 at the end of the
                        // stream, which ends the loop.
                        byte[] buffer = new byte[8192];
                        long downloaded = 0L;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            stream.write(buffer, 0, read);
                            downloaded += (long)read;
                            if (onProgress != null) {
                                // Fires once per chunk; with full reads, a 20000-byte body reports
                                // 8192, 16384 and then 20000.
                                onProgress.invoke(downloaded, contentLength);
                            }
                        }
                        Timber.Forest.d("Downloaded APK: " + downloaded / 1024L + "KB");
                    } catch (Throwable throwable) {
                        // closeFinally closes the stream, adds any error from closing to the
                        // original throwable as suppressed, and then the original is rethrown, as
                        // a Kotlin use block does.
                        CloseableKt.closeFinally(stream, throwable);
                        throw throwable;
                    }
                    CloseableKt.closeFinally(stream, null);
                } catch (Throwable throwable) {
                    CloseableKt.closeFinally(inputStream, throwable);
                    throw throwable;
                }
                CloseableKt.closeFinally(inputStream, null);
            } catch (Exception e) {
                tempFile.delete();
                Timber.Forest.e(e, "Failed to download APK: " + url);
                return new Result<>(ResultKt.createFailure(e));
            }
            // A target that appeared while the download ran is removed first, so the rename has a
            // free destination.
            if (file.exists()) {
                file.delete();
            }
            tempFile.renameTo(file);
            Timber.Forest.i("APK downloaded successfully: " + fileName + " -> " + file.getAbsolutePath());
            outcome = file.getAbsolutePath();
        } catch (Exception e) {
            Timber.Forest.e(e, androidx.compose.animation.d_2.i("Error downloading APK: ", fileName));
            outcome = ResultKt.createFailure(e);
        }
        return new Result<>(outcome);
    }
}
