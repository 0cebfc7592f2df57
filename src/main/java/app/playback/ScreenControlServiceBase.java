/*
 * Abstract Android Service base that wires up Hilt injection. componentManager lazily builds one
 * ServiceComponentManager for this service, and generatedComponent exposes the component it holds.
 * onCreate injects the ScreenControlService subclass through ServiceInjector once, before the
 * platform's own onCreate runs.
 */
package app.playback;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import io.brararen.service.ScreenControlService;

public abstract class ScreenControlServiceBase
extends Service
implements GeneratedComponentManagerHolder {
    public volatile ServiceComponentManager componentManager;
    public boolean injected;
    public final Object lock;

    public ScreenControlServiceBase() {
        this.lock = new Object();
        this.injected = false;
    }

    @Override
    public final ServiceComponentManager componentManager() {
        // Double-checked locking: the volatile field lets this unlocked read see a fully built
        // manager, and the second null check under the lock stops two threads from each creating
        // one.
        if (this.componentManager == null) {
            Object lock = this.lock;
            synchronized (lock) {
                if (this.componentManager == null) {
                    this.componentManager = new ServiceComponentManager((Service)this);
                }
            }
        }
        return this.componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return this.componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        if (!this.injected) {
            this.injected = true;
            ((ServiceInjector)this.generatedComponent()).inject((ScreenControlService)UnsafeCasts.unsafeCast(this));
        }
        super.onCreate();
    }
}
