/*
 * Stand-in for the Android system's part under Robolectric, which runs no service by itself: it
 * delivers each started intent to its service on the main thread, connects bound clients with the
 * service's real binder, destroys a service once it is stopped and unbound, runs AsyncTasks on a
 * pool it watches once the main thread is idle, keeps activities' managed dialogs as Android does,
 * and gives MediaPlayer the length of each WAV source it is handed. Tests and the
 * start install its HostContext through robolectric.properties, begin with newProcess() and call
 * idle() to let it work.
 */
package com.alromex.songandlrics.wahyudev;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public final class AndroidSystem {

    /** A created service with its clients. */
    private static final class Record {
        Service service;
        int lastStartId;
        boolean started;
        final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
    }

    /** AsyncTasks running or waiting for the main thread to be idle before they start. */
    private static final AtomicInteger tasks = new AtomicInteger();
    private static final Queue<Runnable> waitingTasks = new ConcurrentLinkedQueue<Runnable>();
    private static final Executor pool = Executors.newCachedThreadPool();
    private static final Map<String, Record> services = new HashMap<String, Record>();

    /**
     * Starts the app's process afresh, as before each test and the start: no service runs, and the
     * support library's LocalBroadcastManager forgets the receivers of the last process.
     */
    public static void newProcess() {
        services.clear();
        work.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        tasks.set(0);
        waitingTasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            waitingTasks.add(task);
        });
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "wav:" + wavMillis(new FileInputStream(fd).getChannel().map(FileChannel.MapMode.READ_ONLY, offset, 44));
            } catch (IOException e) {
                return "unreadable:" + fd;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                mediaMillis(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    /** The length of the WAV whose 44-byte header this is. */
    private static int wavMillis(ByteBuffer header) {
        header.order(ByteOrder.LITTLE_ENDIAN);
        return (int) (header.getInt(40) * 1000L / header.getInt(28));
    }

    /** The length of a source given by our descriptor key, a file path or a URL. */
    private static int mediaMillis(String source) {
        if (source.startsWith("wav:"))
            return Integer.parseInt(source.substring(4));
        try (InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source)) {
            byte[] header = in.readNBytes(44);
            return header.length == 44 && new String(header, 0, 4, "US-ASCII").equals("RIFF")
                    ? wavMillis(ByteBuffer.wrap(header)) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** System work waiting for the main thread, in the order it was asked for. */
    private static final ArrayDeque<Runnable> work = new ArrayDeque<Runnable>();
    private static boolean working;

    private static void post(Runnable task) {
        work.add(task);
        new Handler(Looper.getMainLooper()).post(AndroidSystem::work);
    }

    /** Robolectric runs the main looper as it creates a service: work asked for then waits. */
    private static void work() {
        if (!working) {
            working = true;
            try {
                for (Runnable task; (task = work.poll()) != null; )
                    task.run();
            } finally {
                working = false;
            }
        }
    }

    private static Record record(ComponentName component) {
        Record record = services.get(component.getClassName());
        if (record == null) {
            record = new Record();
            try {
                record.service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(component.getClassName(), record);
        }
        return record;
    }

    private static void destroyIfDone(Record record) {
        if (!record.started && record.connections.isEmpty() && services.remove(record.service.getClass().getName()) != null)
            record.service.onDestroy();
    }

    /** Runs the main thread until no task is left there or in the background. */
    public static void idle() {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Runnable task; (task = waitingTasks.poll()) != null; ) {
                final Runnable started = task;
                pool.execute(() -> {
                    try {
                        started.run();
                    } finally {
                        tasks.decrementAndGet();
                    }
                });
            }
            boolean busy = tasks.get() > 0;
            for (Record record : new ArrayList<Record>(services.values())) {
                // A service stops once it stopped itself with its last start id.
                ShadowService shadow = shadowOf(record.service);
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == record.lastStartId) {
                    record.started = false;
                    destroyIfDone(record);
                }
                busy |= record.service instanceof IntentService && shadow.getStopSelfId() < record.lastStartId;
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new IllegalStateException("Services still busy after 30 s");
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        Record record = services.get(type.getName());
        return record != null ? type.cast(record.service) : null;
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            super.startService(intent);
            final Intent delivered = new Intent(intent);
            post(() -> {
                Record record = record(delivered.getComponent());
                record.started = true;
                record.service.onStartCommand(delivered, 0, ++record.lastStartId);
            });
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            post(() -> {
                Record record = record(intent.getComponent());
                IBinder binder = record.service.onBind(intent);
                record.connections.add(connection);
                connection.onServiceConnected(intent.getComponent(), binder);
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            for (Record record : new ArrayList<Record>(services.values())) {
                if (record.connections.remove(connection) && record.connections.isEmpty()) {
                    record.service.onUnbind(new Intent(record.service, record.service.getClass()));
                    destroyIfDone(record);
                }
            }
        }
    }

    /**
     * Keeps an activity's managed dialogs as Android does: Robolectric's own prepares a dialog only
     * once and leaves a removed dialog showing.
     */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
