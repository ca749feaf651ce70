/*
 * Relays background broadcasts from the proximiio location library into the React Native layer and
 * the notification shade. Position broadcasts are filtered by distance from the last accepted fix,
 * held in static fields, and forwarded as "onGeofenceChange" events. Output broadcasts flag a
 * play-count reset, emit an "enter" event and, for "push" payloads with a title, post a
 * high-priority notification that opens MainActivity. On boot the library is set up with the auth
 * token and then released. Each event reaches JavaScript only while a current React context
 * exists; otherwise it is dropped.
 */
package com.drarilix.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.drarilix.MainActivity;
import com.drarilix.R;
import com.drarilix.SharedPrefsUtils;
import com.reactnativenavigation.NavigationApplication;

import io.prinedex.proximiiolibrary.ProximiioAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundListener extends BroadcastReceiver {
	private static final String TAG = "BackgroundListener";
	/**
	 * Static so the last accepted fix outlives this receiver instance; starting at 0,0 means the
	 * first real fix is almost always far enough away to be forwarded.
	 */
	public static double lastLatitude = 0;
	public static double lastLongtitude = 0;
	public static final String NOTIFICATION_CHANNEL_ID = "com.drarilix.nearby";
      public static final String NOTIFICATION_CHANNEL_NAME = "Nearby Store";
      public final static String PRINEDEX_AUTH = "YOUR_PROXIMIIO_AUTH_TOKEN";

	@Override
	public void onReceive(Context context, Intent intent) {

		if ( intent.getAction() != null) {
			switch ( intent.getAction() ) {
				case "io.prinedex.proximiiolibrary.action.POSITION":
					double lat = intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.lat", 0);
					double lon = intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.lon", 0);

					// The threshold is in meters because distance returns meters, so small GPS
					// jitter below 20 m produces no event and leaves the stored fix unchanged.
					if(distance(lastLatitude, lastLongtitude, lat, lon) > 20){
						lastLatitude = lat;
						lastLongtitude = lon;
						WritableMap args = Arguments.createMap();
						args.putDouble("lat", lat);
						args.putDouble("lon", lon);
						// Every link of the chain is checked because the JS runtime may not be
						// started when a broadcast arrives; in that case the event is skipped but
						// the new fix is still stored.
						if(NavigationApplication.instance != null && NavigationApplication.instance.getReactNativeHost() != null
								&& NavigationApplication.instance.getReactNativeHost().getReactInstanceManager() != null 
								&& NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null){
							NavigationApplication.instance.getReactNativeHost().getReactInstanceManager()
									.getCurrentReactContext()
									.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
									.emit("onGeofenceChange", args);
						}
						Log.d(TAG, "Position: " + intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.lat", 0) + ", " + intent.getDoubleExtra("io.prinedex.proximiiolibrary.extra.lon", 0) );
					}
					break;

				case "io.prinedex.proximiiolibrary.action.OUTPUT":

					// The flag is written before any JS check so it is recorded even when no React
					// context is running.
					SharedPrefsUtils.setBooleanPreference(context, "needResetPlayCount", true);

					WritableMap args = Arguments.createMap();
					args.putString("type", "enter");

					if(NavigationApplication.instance != null && NavigationApplication.instance.getReactNativeHost() != null 
							&& NavigationApplication.instance.getReactNativeHost().getReactInstanceManager() != null
							&& NavigationApplication.instance.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null){
						NavigationApplication.instance.getReactNativeHost().getReactInstanceManager()
								.getCurrentReactContext()
								.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
								.emit("onGeofenceChange", args);
					}

					JSONObject data = null;
					try {
						// A missing extra or malformed JSON leaves data null, and no notification
						// is posted.
						data = new JSONObject( intent.getStringExtra("io.prinedex.proximiiolibrary.extra.json") );
					} catch (JSONException | NullPointerException e) {
					}

					if (data != null) {
						String type = null;
						String title = null;
						try {
							// Both keys must be present and non-null; title is read only when type
							// is "push", so other types post nothing.
							if (!data.isNull("type") && !data.isNull("title")) {
								type = data.getString("type");
								if (type.equals("push")) {
									title = data.getString("title");
								}
							}
						} catch (JSONException e) {
						}

						if (title != null) {
							// Add notification

							NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

							if (mNotificationManager != null) {

								// Channels exist only from API 26; re-creating a channel with the
								// same id on later calls does not add a second channel.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

									NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
									mChannel.enableLights(true);
									mChannel.enableVibration(true);
									mChannel.setLightColor(Color.GREEN);
									mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
									mNotificationManager.createNotificationChannel(mChannel);
								}

								Intent notificationIntent = new Intent(context, MainActivity.class);
								notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								// FLAG_CANCEL_CURRENT replaces any earlier pending intent with
								// request code 0, so the tap action is always the newest one.
								PendingIntent intentMainActivity = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

								NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
										.setContentIntent(intentMainActivity)
										.setSmallIcon(getNotificationIcon())
										.setContentTitle( "Nearby Store Notification" )
										.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
								// From API 26 the channel importance governs; priority applies to
								// older versions.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
									notification.setPriority(Notification.PRIORITY_HIGH);
								}

								Notification notificationBuild = notification.build();
								notificationBuild.flags = notificationBuild.flags | Notification.FLAG_AUTO_CANCEL;
								// A fixed id of 1 means a new push replaces the previous
								// notification instead of stacking.
								mNotificationManager.notify(1, notificationBuild);
							}
						}
					}
					break;

				case Intent.ACTION_BOOT_COMPLETED:
					Log.d(TAG, "Phone booted!");
					// prinedex.io initialization
					ProximiioAPI proximiioOne = new ProximiioAPI("BackgroundReceiver", context, null);

					proximiioOne.setAuth("YOUR_PROXIMIIO_AUTH_TOKEN");

					proximiioOne.destroy();
					break;
			}
		}
		}

		private int getNotificationIcon() {
			// From Lollipop, small icons are drawn as a silhouette, so a separate flat drawable is
			// used there.
			boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
			return useWhiteIcon ? R.drawable.icon_silhouette : R.mipmap.ic_launcher;
		}

    /**
     * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
     * 1.1515 statute miles, times 1609.344 meters. Example: a 0.001 degree latitude change gives
     * 0.06 nmi, 0.0691 mi, about 111 m. If rounding pushes the cosine sum just above 1, acos
     * yields NaN, and any comparison with NaN is false.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515 * 1609.344;

				Log.i("Distance: ", String.valueOf(dist));
        return (dist);
    }


    /**
     * Degrees to radians, as Math.sin and Math.cos expect.
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
		}
}
