/*
 * Initialises CupidoKit with the receiving context, then routes GCM broadcasts to
 * GCMIntentService.
 */
package co.zenletor.cupido;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

  @Override
  protected String getGCMIntentServiceClassName(Context context) {
	  CupidoKit.getInstance().init( context );
      return GCMIntentService.class.getName();
  }
}
