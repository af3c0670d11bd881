/*
 * Shows the player's Twitch link status on a custom page and passes the link and unlink buttons on
 * to the plugin. build picks one of several states in priority order: a pending device code first,
 * then a linked account that needs relinking, then a plain linked account. Otherwise it shows an
 * unlinked page with the plugin's link state or a note about a missing client id. handleDataEvent
 * reacts to the button payloads, and rebuildPublic lets other code redraw the page.
 */
package com.norrebex.viewercontrol.twitch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;

import javax.annotation.Nonnull;

public class TwitchPage extends CustomUIPage {

    private final ViewerControl plugin;

    public TwitchPage(@Nonnull PlayerRef playerRef, ViewerControl plugin) {
        super(playerRef, CustomPageLifetime.CanDismiss);
        this.plugin = plugin;
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events,
            @Nonnull Store<EntityStore> store) {
        ui.append("Pages/ChTwitchPage.ui");
        TwitchConfig cfg = plugin.getTwitchConfig();

        // Both buttons are always bound, and visibility alone decides which one the player can
        // use.
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#LinkButton", EventData.of("Action", "link"));
        events.addEventBinding(CustomUIEventBindingType.Activating,
                "#UnlinkButton", EventData.of("Action", "unlink"));

        String pending = plugin.getPendingUserCode();
        // A fresh link + code is in flight -> show it prominently, overriding any
        // "needsRelink" state left over from before.
        if (pending != null && !pending.isEmpty()) {
            ui.set("#LinkedContainer.Visible", false);
            ui.set("#UnlinkedContainer.Visible", true);
            ui.set("#LinkButton.Visible", true);
            ui.set("#UnlinkButton.Visible", false);
            ui.set("#StatusLabel.Text", "Go to twitch.tv/activate and enter this code:");
            ui.set("#CodeLabel.Text", "  " + pending + "  ");
            return;
        }

        // Both buttons are shown here, so the player can either relink or unlink an account that
        // is marked as needing relink.
        if (cfg.isLinked() && plugin.needsRelink()) {
            ui.set("#LinkedContainer.Visible", false);
            ui.set("#UnlinkedContainer.Visible", true);
            ui.set("#LinkButton.Visible", true);
            ui.set("#UnlinkButton.Visible", true);
            ui.set("#StatusLabel.Text", "Twitch link expired.");
            ui.set("#CodeLabel.Text", "Click below to re-link (30 seconds), or run /ch_twitch.");
        } else if (cfg.isLinked()) {
            ui.set("#StatusLabel.Text", "Linked to Twitch.");
            ui.set("#LinkedContainer.Visible", true);
            ui.set("#UnlinkedContainer.Visible", false);
            // An empty channel shows as (unknown).
            ui.set("#ChannelLabel.Text", "Channel: " + (cfg.channel.isEmpty() ? "(unknown)" : cfg.channel));
            ui.set("#LinkButton.Visible", false);
            ui.set("#UnlinkButton.Visible", true);
        } else {
            ui.set("#LinkedContainer.Visible", false);
            ui.set("#UnlinkedContainer.Visible", true);
            ui.set("#LinkButton.Visible", true);
            ui.set("#UnlinkButton.Visible", false);
            String code = plugin.getPendingUserCode();
            // Within the unlinked state, a code takes precedence, then the contacting state, then
            // an error state, then a missing client id.
            String state = plugin.getLinkState();
            if (code != null && !code.isEmpty()) {
                ui.set("#StatusLabel.Text", "Go to twitch.tv/activate and enter this code:");
                ui.set("#CodeLabel.Text", "  " + code + "  ");
            } else if ("contacting".equals(state)) {
                ui.set("#StatusLabel.Text", "Contacting Twitch...");
                ui.set("#CodeLabel.Text", "");
            } else if (state != null && state.startsWith("error:")) {
                ui.set("#StatusLabel.Text", "Could not connect to Twitch.");
                // For an error state, the text after the error: prefix is shown as the detail
                // line.
                ui.set("#CodeLabel.Text", state.substring("error:".length()));
            } else if (cfg.clientId == null || cfg.clientId.isEmpty()) {
                ui.set("#StatusLabel.Text", "No Twitch Client ID configured.");
                ui.set("#CodeLabel.Text", "Set clientId= in twitch-config.properties, then restart.");
            } else {
                ui.set("#StatusLabel.Text", "Not connected. Click below to link your Twitch account.");
                ui.set("#CodeLabel.Text", "");
            }
        }
    }

    /** Rebuilds the page from outside; failures are ignored. */
    public void rebuildPublic() {
        try { rebuild(); } catch (Exception ignored) {}
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull String data) {
        // unlink must be checked first because the text unlink also contains link; in the other
        // order, an unlink click would start a new link. The payloads come from the Action values
        // bound in build.
        if (data.contains("unlink")) {
            plugin.unlinkTwitch();
            // Only unlinking rebuilds the page here; linking passes this page to the plugin and
            // returns.
            rebuild();
        } else if (data.contains("link")) {
            plugin.beginTwitchLink(playerRef, this);
        }
    }
}
