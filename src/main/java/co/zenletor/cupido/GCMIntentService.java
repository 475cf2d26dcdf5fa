/*
 * Receives Google Cloud Messaging callbacks and ties them to CupidoKit. Registration,
 * unregistration and error callbacks are posted to a Handler. There they go to the one-shot
 * listeners on CupidoKit when those are set. Otherwise they become device register, update or
 * unregister calls whose results go to gcmListener. Incoming messages that carry a cupido extra
 * are shown both as a status-bar notification and as DialogActivity, both keyed by the
 * notification_id sent with the message.
 */
package co.zenletor.cupido;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Map;

public class GCMIntentService extends GCMBaseIntentService {
	
	private Handler handler;
	
	public GCMIntentService() {
		super(CupidoKit.GCM_SENDER_ID);
	}
	 
	@Override
	public void onCreate() {
		super.onCreate();
		// The Handler is created in onCreate, which runs on the main thread, so every posted
		// Runnable below runs there rather than on the service's worker thread.
		handler = new Handler();
	}
	
	@Override
	protected void onRegistered(Context context, final String registrationId) {
	    handler.post(new Runnable() {
			@Override
			public void run() {
			
				if(CupidoKit.gcmRegistListener != null) {
					CupidoKit.gcmRegistListener.onRegistered(registrationId);
			    } else {
			    	// With a stored authentication token the device record is updated, otherwise
			    	// it is registered. Either way gcmListener gets the registration ID read back
			    	// from CupidoKit, not the one passed to this method.
			    	if(TextUtils.isEmpty(CupidoKit.getInstance().getAuthenticationToken()) == false) {
			    		CupidoKit.CupidoListener listener = new CupidoKit.CupidoListener() {
			    			@Override public void onDone(Map<String, Object> response) {
							    if(CupidoKit.gcmListener != null) {
							    	CupidoKit.gcmListener.onDone(CupidoKit.getInstance().getRegistrationId(), response);
							    }
							}
							@Override public void onFail(String error) {
								if(CupidoKit.gcmListener != null) {
									// The error is prefixed with the step that failed so
									// gcmListener can tell update failures from register failures.
									CupidoKit.gcmListener.onFail("onRegistered:deviceUpdate:" + error);
							    }
							}
			    		};
			    		CupidoKit.getInstance().deviceUpdate(listener);
			    	} else {
			    		CupidoKit.CupidoListener listener = new CupidoKit.CupidoListener() {
			    			@Override public void onDone(Map<String, Object> response) {
							    if(CupidoKit.gcmListener != null) {
							    	CupidoKit.gcmListener.onDone(CupidoKit.getInstance().getRegistrationId(), response);
							    }
							}
							@Override public void onFail(String error) {
								if(CupidoKit.gcmListener != null) {
									CupidoKit.gcmListener.onFail("onRegistered:deviceRegist:" + error);
								}
							}
			    		};
			    		CupidoKit.getInstance().deviceRegist(listener);
			    	}
			    }
				
			}
		});
	}

	@Override
	protected void onUnregistered(Context context, final String registrationId) {
	    handler.post(new Runnable() {
			@Override
			public void run() {
			
				// A pending unregister listener takes the result instead of the server unregister
				// call.
				if(CupidoKit.gcmUnregisterListener != null) {
			    	CupidoKit.gcmUnregisterListener.onUnregistered();
			    } else {
			    	CupidoKit.CupidoListener listener = new CupidoKit.CupidoListener() {
				    	@Override public void onDone(Map<String, Object> response) {
						    if(CupidoKit.gcmListener != null) {
						    	CupidoKit.gcmListener.onDone(CupidoKit.getInstance().getRegistrationId(), response);
						    }
						}
				    	@Override public void onFail(String error) {
				    		if(CupidoKit.gcmListener != null) {
						    	CupidoKit.gcmListener.onFail(error);
						    }
						}
			    	};
			        CupidoKit.getInstance().deviceUnregist(listener);
			    }
			}
		});
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		
		String gcm = intent.getStringExtra("cupido");
		// Messages without a cupido extra are ignored, and no wake lock is taken for them.
		if(gcm == null) return;
		
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The lock turns the screen on when acquired and, with ON_AFTER_RELEASE, keeps it on a
        // little after release, so the notification and the dialog can be seen.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DialogActivity");
        wakeLock.acquire();
        
        String message = intent.getStringExtra("message");
        // notification_id must be a decimal integer string. It is used as both the notification id
        // and the PendingIntent request code, so a later message with the same id replaces the
        // earlier notification.
        int id = Integer.valueOf(intent.getStringExtra("notification_id"));

        String title = null;
        int icon = 0;
        Class<?> activity = null;
		try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            title = (String) packageManager.getApplicationLabel(applicationInfo);
            // A resource name, when set, is looked up among the app's drawables and takes
            // precedence over the fixed resource ID; an unknown name gives 0.
            if(CupidoKit.ALERT_ICON_RESOURCE_NAME != null) {
            	icon = getResources().getIdentifier(CupidoKit.ALERT_ICON_RESOURCE_NAME , "drawable", packageName);
            } else {
            	icon = CupidoKit.ALERT_ICON_RESOURCE_ID;
            }
            activity = Class.forName(CupidoKit.NOTIFICATION_ACTIVITY_NAME);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        Intent notificationIntent = new Intent(context, activity);
		notificationIntent.putExtra("response_type", "open");
		notificationIntent.putExtra("id", id);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);
       
		Notification notification = new Notification();
		notification.contentIntent = pendingIntent;
		notification.tickerText = message;
		notification.icon = icon;
		// The expanded view shows the app label and the message, and tapping it fires the pending
		// intent.
		notification.setLatestEventInfo(context, title, message, pendingIntent);
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
		
		final Intent intentActivity = new Intent(context, DialogActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
		// not from an activity.
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentActivity.putExtra("id", id);
		intentActivity.putExtra("icon", icon);
		intentActivity.putExtra("title", title);
		intentActivity.putExtra("message", message);
		intentActivity.putExtra("activity", CupidoKit.NOTIFICATION_ACTIVITY_NAME);
		context.startActivity(intentActivity);

        wakeLock.release();
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
	}
	
	@Override
	protected void onError(Context context, final String errorId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The one-shot listeners clear their slots when called, so look before calling them.
				boolean pending = CupidoKit.gcmRegistListener != null || CupidoKit.gcmUnregisterListener != null;

				if(CupidoKit.gcmRegistListener != null) {
					CupidoKit.gcmRegistListener.onError(errorId);
			    }
				
				if(CupidoKit.gcmUnregisterListener != null) {
					CupidoKit.gcmUnregisterListener.onError(errorId);
			    }
				
				// gcmListener hears about the error only when no one-shot listener was waiting for
				// it.
				if(!pending) {
					if(CupidoKit.gcmListener != null) {
						CupidoKit.gcmListener.onFail("onError:" + errorId);
				    }
				}
			            
			}
		});
	}

	@Override
	protected boolean onRecoverableError(Context context, final String errorId) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if(CupidoKit.gcmRegistListener != null) {
					CupidoKit.gcmRegistListener.onRecoverableError(errorId);
			    }
				if(CupidoKit.gcmUnregisterListener != null) {
					CupidoKit.gcmUnregisterListener.onRecoverableError(errorId);
			    }
				
			}
		});
		
		// Returning false tells the GCM library not to retry the failed operation with backoff.
		return false;
	}
}
