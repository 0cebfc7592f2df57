/*
 * Releases the stored MediaController when run, so that the release can be handed to anything that
 * accepts a Runnable.
 */
package androidx.media3.session;

public final class n1_2 implements Runnable {
    public final MediaController f;
    public final int e;

    public n1_2(MediaController mediaController, int i) {
        this.e = i;
        this.f = mediaController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.e;
        MediaController mediaController = this.f;
        mediaController.release();
    }
}
