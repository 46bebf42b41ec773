package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the chooser's report of the chosen target and hands it to the sharing manager.
 */
public class IntentSelectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        ServiceLocator.getInstance(context).getSharingManager()
                .onChannelSelected(component.getPackageName(), component.getClassName());
    }
}
