package com.evderel.mp3fullbass.nolemot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, and no more: it runs the services that the
 * app starts, as Android would, and hands the bound AudioCacheService to bindService callers.
 */
final class AndroidHost
{
   private final Application app;

   private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

   AndroidHost(Application app)
   {
      this.app = app;
      // Android points java.io.tmpdir at the app's cache directory when it binds the app.
      System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
   }

   /**
    * Creates AudioCacheService and answers bindService with its binder.
    */
   AudioCacheService bindCacheService()
   {
      ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
      running.put(AudioCacheService.class.getName(), controller);
      ComponentName name = new ComponentName(app, AudioCacheService.class);
      shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
      return controller.get();
   }

   /**
    * Delivers what the main looper holds, then runs every started service until none is left, as
    * Android would: a service is created on its first start and each start goes to its
    * onStartCommand on the main thread. An IntentService queues it for its worker thread, which is
    * held until no start is left, then handles its intents in order; the service is then
    * destroyed. Any other service keeps running.
    */
   void runStartedServices() throws ReflectiveOperationException
   {
      ShadowLooper.idleMainLooper();
      int startId = 0;
      boolean workersRan = true;
      while (workersRan)
      {
         Intent intent;
         while ((intent = shadowOf(app).getNextStartedService()) != null)
         {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type.getName());
            if (controller == null)
            {
               controller = Robolectric.buildService(type).create();
               running.put(type.getName(), controller);
               if (controller.get() instanceof IntentService)
                  shadowOf(workerLooper(controller.get())).pause();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
         }
         workersRan = false;
         for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext();)
         {
            ServiceController<? extends Service> controller = it.next();
            if (controller.get() instanceof IntentService)
            {
               ShadowLooper worker = shadowOf(workerLooper(controller.get()));
               worker.idle();
               worker.unPause();
               controller.destroy();
               it.remove();
               workersRan = true;
            }
         }
         ShadowLooper.idleMainLooper();
      }
   }

   private static Looper workerLooper(Service service) throws ReflectiveOperationException
   {
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper) field.get(service);
   }
}
