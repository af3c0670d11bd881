/*
 * Pays out the pot whenever called, ignoring the event argument, and prints the win message when a
 * payout happened.
 */
package com.norrebex.viewercontrol;

public class ChEventListener {

    public static void onPlayerDeath(Object event) {
        if (ViewerControl.INSTANCE != null) {
            String msg = ViewerControl.INSTANCE.getChPot().payout();
            // payout() returns null when nothing was paid or the pot was kept.
            if (msg != null) {
                System.out.println("Pot: " + msg);
            }
        }
    }
}
