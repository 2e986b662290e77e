package com.cyleVan;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for services, as Android does it: startService creates the service when needed
 * and delivers the intent to onStartCommand; bindService creates it and hands the binder from
 * onBind to the connection; stopService and the last unbind of a service nobody started destroy it.
 * Used by the start command and the tests: src/test/resources/robolectric.properties names it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl
{
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();
    private static final Map<ServiceConnection, String> connections = new HashMap<>();

    /**
     * Destroys the services an earlier test left running; each test that runs services calls it
     * first (Robolectric runs no resetter of a shadow named in @Config).
     */
    public static void reset()
    {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
        startIds.clear();
        connections.clear();
        // A new test starts with no receivers left by the screens of an earlier one.
        try
        {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Runs the main looper and waits for the services' own threads until nothing has happened
     * for quietMillis, or until maxMillis.
     */
    public static void settle(long quietMillis, long maxMillis)
    {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < end)
        {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            for (String className : new ArrayList<>(running.keySet()))
                destroyIfStopped(className);
            // An IntentService that has not stopped itself is still working on its thread.
            for (ServiceController<? extends Service> controller : running.values())
                if (controller.get() instanceof IntentService && !connections.containsValue(controller.get().getClass().getName()))
                    quietSince = System.currentTimeMillis();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    public static void settle()
    {
        settle(400, 20000);
    }

    private static ComponentName resolve(Intent intent)
    {
        if (intent.getComponent() != null)
            return intent.getComponent();
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info != null ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name) : null;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controllerFor(ComponentName component, Intent intent)
    {
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null)
        {
            try
            {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
                // Created without running the main looper (as create() does), so the starts and
                // binds posted after this one are delivered in order, to this instance.
                controller = Robolectric.buildService(serviceClass, intent);
                controller.get().onCreate();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            running.put(component.getClassName(), controller);
        }
        return controller;
    }

    /** Android destroys a service that stopped itself (with its latest start id) and is not bound. */
    private static void destroyIfStopped(String className)
    {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null || connections.containsValue(className))
            return;
        ShadowService service = shadowOf(controller.get());
        int lastStartId = startIds.getOrDefault(className, 0);
        boolean plainStop = service.getStopSelfId() == 0 && service.getStopSelfResultId() == 0;
        if (service.isStoppedBySelf() && (plainStop || service.getStopSelfId() == lastStartId
                || service.getStopSelfResultId() == lastStartId))
        {
            running.remove(className);
            startIds.remove(className);
            controller.destroy();
        }
        else
        {
            // What it asked for is answered: only a later stopSelf counts.
            reflector(StopRequests.class, service).setSelfStopped(false);
            reflector(StopRequests.class, service).setStopSelfId(0);
            reflector(StopRequests.class, service).setStopSelfResultId(0);
        }
    }

    @ForType(ShadowService.class)
    interface StopRequests
    {
        @Accessor("selfStopped")
        void setSelfStopped(boolean stopped);

        @Accessor("stopSelfId")
        void setStopSelfId(int id);

        @Accessor("stopSelfResultId")
        void setStopSelfResultId(int id);
    }

    private static Handler mainHandler()
    {
        return new Handler(Looper.getMainLooper());
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent)
    {
        final ComponentName component = resolve(intent);
        if (component == null)
            return super.startService(intent);
        super.startService(intent);
        final Intent delivered = new Intent(intent);
        mainHandler().post(() -> {
            ServiceController<? extends Service> controller = controllerFor(component, delivered);
            int startId = startIds.merge(component.getClassName(), 1, Integer::sum);
            controller.get().onStartCommand(delivered, 0, startId);
            destroyIfStopped(component.getClassName());
        });
        return component;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent)
    {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent)
    {
        ComponentName component = resolve(intent);
        super.stopService(intent);
        if (component != null)
            startIds.remove(component.getClassName());
        ServiceController<? extends Service> controller = component != null ? running.remove(component.getClassName()) : null;
        if (controller == null)
            return false;
        controller.destroy();
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
    {
        final ComponentName component = resolve(intent);
        if (component == null)
            return false;
        connections.put(connection, component.getClassName());
        final Intent delivered = new Intent(intent);
        mainHandler().post(() -> {
            if (!component.getClassName().equals(connections.get(connection)))
                return; // unbound before the binder arrived
            IBinder binder = controllerFor(component, delivered).get().onBind(delivered);
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection)
    {
        String className = connections.remove(connection);
        if (className == null || connections.containsValue(className))
            return;
        ServiceController<? extends Service> controller = running.get(className);
        if (controller != null)
        {
            controller.get().onUnbind(new Intent());
            // Android destroys it afterwards on the main thread, not inside the caller's onStop.
            mainHandler().post(() -> {
                if (running.get(className) == controller && !startIds.containsKey(className)
                        && !connections.containsValue(className))
                    running.remove(className).destroy();
            });
        }
    }
}
