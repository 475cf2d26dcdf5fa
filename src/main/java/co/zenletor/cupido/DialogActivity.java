/*
 * Shows a pushed message as a non-cancellable alert over the lock screen, using the id, title,
 * message, icon and activity name passed in the starting intent. Its OK button opens the named
 * activity with the notification id and finishes, while its other button only finishes.
 */
package co.zenletor.cupido;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class DialogActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        final Window win = getWindow(); 
        // These two flags let the dialog appear over the keyguard, and dismiss it, when the device
        // is locked.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 

        // A blank full-size view fills the window behind the dialog.
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layout.setLayoutParams(linearParams);
        View v = new View(this);
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        v.setLayoutParams(linearParams);
        layout.addView(v);
        
        setContentView(layout);
        
        final Intent intent = getIntent();
		// A missing id or icon extra becomes 0.
		final int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		final String activity = intent.getStringExtra("activity");
		final int icon = intent.getIntExtra("icon", 0);

        // The dialog cannot be cancelled with the back key, so it closes only through one of its
        // two buttons, and each of them ends the activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
							// If the class named in the extra cannot be loaded, nothing opens, but
							// the activity still finishes below.
							Class<?> clazz = Class.forName(activity);
							
							Intent notificationIntent = new Intent(getApplicationContext(), clazz);
							// The target receives the same response_type and id extras that the
							// notification's own intent carries.
							notificationIntent.putExtra("response_type", "open");
							notificationIntent.putExtra("id", id);
							startActivity(notificationIntent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
                    	finish();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	public void onDismiss(DialogInterface dialog) {
        	}
        });
	}
}
