/*
 * Supplies the value returned by SimpleBitmapLoader.a each time get is called.
 */
package androidx.media3.session;

import function.ValueSupplier;

public final class i5_2 implements ValueSupplier {
    @Override // function.ValueSupplier
    public final Object get() {
        return SimpleBitmapLoader.a();
    }
}
