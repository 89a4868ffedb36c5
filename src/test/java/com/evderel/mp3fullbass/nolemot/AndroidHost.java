package com.evderel.mp3fullbass.nolemot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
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
    * Delivers what the main looper holds, then runs every started service until none is left: an
    * IntentService handles its intent and is destroyed, any other service keeps running and gets
    * each of its intents through onStartCommand.
    */
   void runStartedServices() throws ClassNotFoundException
   {
      ShadowLooper.idleMainLooper();
      Intent intent;
      int startId = 0;
      while ((intent = shadowOf(app).getNextStartedService()) != null)
      {
         Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
         if (IntentService.class.isAssignableFrom(type))
         {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
         }
         else
         {
            ServiceController<? extends Service> controller = running.get(type.getName());
            if (controller == null)
            {
               controller = Robolectric.buildService(type).create();
               running.put(type.getName(), controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
         }
         ShadowLooper.idleMainLooper();
      }
   }
}
