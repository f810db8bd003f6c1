/*
 * Keeps one shared answer to whether the device has a data connection and posts
 * NetworkChangedEvent on the default EventBus when that answer flips. The state is computed lazily
 * on the first isConnected call and refreshed by the listener and receiver that register installs.
 * A connection counts if either the mobile data state is connected or the active network reports
 * connected.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import at.elsatro.ELSATROApplication;
import org.greenrobot.eventbus.EventBus;

public class NetworkMonitor {
   private static final NetworkMonitor instance = new NetworkMonitor();
   /**
    * Null until the first updateState, which sets it without posting an event.
    */
   private Boolean connected;
   private BroadcastReceiver connectivityReceiver;
   private PhoneStateListener dataStateListener;

   private void updateState() {
      // "phone" is the telephony service name. A null manager counts as no mobile data.
      TelephonyManager telephonyManager = (TelephonyManager)ELSATROApplication.context.getSystemService("phone");
      boolean mobileDataConnected;
      if(telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
         mobileDataConnected = true;
      } else {
         mobileDataConnected = false;
      }

      // networkInfo ends up null unless there is a connected active network
      NetworkInfo networkInfo;
      checkNetwork: {
         ConnectivityManager connectivityManager = (ConnectivityManager)ELSATROApplication.context.getSystemService("connectivity");

         try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
         } catch (Exception e) {
            networkInfo = null;
            break checkNetwork;
         }

         if(networkInfo == null) {
            break checkNetwork;
         }

         if(networkInfo.isConnected()) {
            break checkNetwork;
         }

         networkInfo = null;
      }

      boolean nowConnected;
      if(networkInfo == null && !mobileDataConnected) {
         nowConnected = false;
      } else {
         nowConnected = true;
      }

      // Example: stored true, then wifi is lost with mobile data down, so nowConnected is false,
      // the event is posted and false is stored. Repeated updates with the same result post
      // nothing.
      if(this.connected != null && nowConnected != this.connected.booleanValue()) {
         EventBus.getDefault().post(new NetworkMonitor.NetworkChangedEvent());
      }

      this.connected = nowConnected;
   }

   public static NetworkMonitor getInstance() {
      return instance;
   }

   public boolean isConnected() {
      if(this.connected == null) {
         this.updateState();
      }

      return this.connected.booleanValue();
   }

   /**
    * Each call installs a new listener and receiver without removing earlier ones, and nothing
    * here unregisters them.
    */
   public void register() {
      // It is registered with PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, so mobile
      // data changes trigger updateState.
      this.dataStateListener = new PhoneStateListener() {
         public void onDataConnectionStateChanged(int state) {
            NetworkMonitor.this.updateState();
         }
      };
      ((TelephonyManager)ELSATROApplication.context.getSystemService("phone")).listen(this.dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
      this.connectivityReceiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            // Only the connectivity-change action triggers a refresh, matching the single action
            // in the filter.
            if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
               NetworkMonitor.this.updateState();
            }

         }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      ELSATROApplication.context.registerReceiver(this.connectivityReceiver, filter);
   }

   public static class NetworkChangedEvent {
   }
}
