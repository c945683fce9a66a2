/*
 * Base for interstitial ad helpers. Subclasses supply the load, eligibility and display state, and
 * show runs the caller's follow-up action at most once, either at once or from a later onStopped
 * or onDestroyed. Each point where the action may run is followed by AdManager.refresh. A static
 * broadcast receiver watches playback state changes and, while awaitingPause is set, keeps the
 * item that was paused.
 */
package com.telbevik.naaperusuryaindiasongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean interstitialEnabled = true;
    /**
     * Callback passed to show; it is cleared after running, so it fires at most once.
     */
    private Runnable pendingAction;

    static boolean showing;
    static AudioItem pausedItem;
    static boolean awaitingPause;

    static Context appContext;

    private static AudioServiceReceiver audioReceiver;

    static void registerReceiver(Context context)
    {
        // The static field is shared by every helper; this guard stops a second receiver from
        // being registered.
        if (audioReceiver == null)
        {
            // Register the broadcast receiver
            IntentFilter filter = new IntentFilter("com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context)
    {
        if (audioReceiver != null)
        {
            try
            {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e)
            {
                // This should never happen, but recoverable if it does.
                e.printStackTrace();
            }

            // Cleared even if unregistering threw, so a later registerReceiver can register again.
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && "com.telbevik.naaperusuryaindiasongs.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                String stateString = intent.getStringExtra("com.telbevik.naaperusuryaindiasongs.extra.STATE");
                // valueOf throws if the extra is missing or matches no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Paused:

                        // Only the first Paused broadcast after awaitingPause is set is captured;
                        // clearing the flag stops later pauses from overwriting pausedItem.
                        if (awaitingPause)
                        {
                            pausedItem = intent.getParcelableExtra("com.telbevik.naaperusuryaindiasongs.extra.CURRENT_ITEM");
                            awaitingPause = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected abstract boolean isLoaded(Activity activity);

    protected void onHidden()
    {
    }

    protected abstract boolean isEligible();

    public final boolean show(Activity activity, Runnable callback)
    {
        pendingAction = callback;

        // In BEFORE_SHOW the action runs before tryShow, and the later runPendingAction call then
        // does nothing.
        if (getState() == AdDisplayState.BEFORE_SHOW)
        {
            runPendingAction();
            AdManager.refresh();
        }

        boolean waitForCallback = tryShow(activity);

        // If there is nothing to wait for, or the state is already AFTER_SHOW, the action runs
        // now; otherwise it stays pending for onStopped or onDestroyed.
        if (!waitForCallback || getState() == AdDisplayState.AFTER_SHOW)
        {
            runPendingAction();
            AdManager.refresh();
        }

        // True means the action may still be pending.
        return waitForCallback;
    }

    protected abstract boolean tryShow(Activity activity);

    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract void load();

    protected final void onStopped()
    {
        // Either ON_STOP or ON_DESTROY releases the pending action; the refresh runs in every
        // case.
        if (getState() == AdDisplayState.ON_STOP || getState() == AdDisplayState.ON_DESTROY)
        {
            runPendingAction();
        }

        AdManager.refresh();
    }

    protected final void onDestroyed()
    {
        if (getState() == AdDisplayState.ON_DESTROY)
        {
            runPendingAction();
        }

        AdManager.refresh();
    }
}
