/*
 * Holds the Twitch link settings and stores them as key=value lines in twitch-config.properties
 * under the plugin's data directory. load must run first because it sets the file path that save
 * needs; on first run it writes a template instead of reading. save rewrites the whole file from
 * the current fields.
 */
package com.norrebex.viewercontrol.twitch;

import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.util.FileSecurity;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TwitchConfig {

    // OAuth client id, set by the user.
    public String clientId = "";

    // Filled after linking.
    public String accessToken = "";
    public String refreshToken = "";
    public String channel = "";

    /**
     * Optional: the player's IN-GAME name if it differs from the Twitch login.
     */
    public String inGameName = "";

    // Twitch user id.
    public String userId = "";

    private Path file;

    /**
     * If reading fails, the fields keep their current values and the error is only logged.
     */
    public void load(ViewerControl plugin) {
        try {
            Path dir = plugin.getDataDirectory();
            // With no data directory, the current working directory is used.
            if (dir == null) dir = Path.of(".");
            Files.createDirectories(dir);
            file = dir.resolve("twitch-config.properties");

            if (!Files.exists(file)) {
                // The template holds the current field values, which are empty unless they were
                // set before load.
                save(); // write a template
                System.out.println("[ViewerControlledPlay] Created Twitch config template at "
                        + file.toAbsolutePath());
                return;
            }

            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The value is everything after the first =, so a value may itself contain =.
                // Lines without = and unknown keys are skipped, and a repeated key keeps its last
                // value.
                int i = line.indexOf('=');
                if (i < 0) continue;
                String k = line.substring(0, i).trim();
                String v = line.substring(i + 1).trim();
                switch (k) {
                    case "clientId": clientId = v; break;
                    case "accessToken": accessToken = v; break;
                    case "refreshToken": refreshToken = v; break;
                    case "channel": channel = v; break;
                    case "userId": userId = v; break;
                    // Three spellings are accepted for the in-game name, and save writes it back
                    // as inGameName.
                    case "inGameName":
                    case "ingame":
                    case "in_game_name": inGameName = v; break;
                }
            }
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] TwitchConfig load failed: " + e);
        }
    }

    public boolean save() {
        try {
            // Returns false until load has set the file path.
            if (file == null) return false;
            String body =
                    "# ViewerControlledPlay - Twitch settings (keep private)\n"
                            + "clientId=" + clientId + "\n"
                            + "accessToken=" + accessToken + "\n"
                            + "refreshToken=" + refreshToken + "\n"
                            + "channel=" + channel + "\n"
                            + "# Optional: your IN-GAME name if it differs from the Twitch login.\n"
                            + "# The pot only pays when it can identify you in game.\n"
                            + "inGameName=" + inGameName + "\n"
                            + "userId=" + userId + "\n";
            // The body is written to a .tmp sibling and then moved over the file, so the old file
            // is replaced in one step rather than partly overwritten. If the file system cannot
            // move atomically, a plain replacing move is used instead.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, body, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            FileSecurity.lockDown(file); // contains the access + refresh tokens
            return true;
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] TwitchConfig save failed: " + e);
            return false;
        }
    }

    public boolean isLinked() {
        // Linked means only that an access token is present; it says nothing about whether the
        // token still works.
        return accessToken != null && !accessToken.isEmpty();
    }

    public Path getFile() {
        return file;
    }
}
