package com.norrebex.viewercontrol.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Restricts access to the plugin's config files to the current user.
 *
 * On Windows, icacls removes inherited entries and grants the current user full
 * control. Elsewhere an owner-only POSIX mode is set, falling back to an
 * owner-only ACL where POSIX permissions are not supported.
 *
 * Best-effort throughout: a failure here is logged and never crashes the plugin.
 */
public final class FileSecurity {

    private FileSecurity() {}

    /** Restrict the given config file to its current owner only. */
    public static void lockDown(Path file) {
        if (file == null || !Files.exists(file)) return;
        // Any os.name containing "win", in any case, takes the icacls path.
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            lockDownWindows(file);
        } else {
            try {
                // Owner read and write only, mode 600.
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            } catch (Throwable ignored) {
                // Non-POSIX filesystem: try the generic owner-only ACL fallback.
                try {
                    AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
                    // With no ACL view either, the file is left as it is and nothing is logged.
                    if (view == null) return;
                    UserPrincipal owner = Files.getOwner(file);
                    AclEntry onlyOwner = AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(owner)
                        .setPermissions(EnumSet.of(
                            AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
                            AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.WRITE_ATTRIBUTES,
                            AclEntryPermission.READ_ACL, AclEntryPermission.WRITE_ACL,
                            AclEntryPermission.DELETE))
                        .build();
                    // Replaces the whole ACL with this single entry, dropping every other
                    // principal.
                    view.setAcl(List.of(onlyOwner));
                } catch (Throwable t) {
                    System.out.println("[ViewerControlledPlay] could not restrict permissions on " + file.getFileName()
                            + ": " + t);
                }
            }
        }
    }

    private static void lockDownWindows(Path file) {
        try {
            String user = System.getenv("USERNAME");
            // Falls back to the JVM's user name when USERNAME is unset or blank.
            if (user == null || user.isBlank()) user = System.getProperty("user.name");

            ProcessBuilder pb = new ProcessBuilder(
                "icacls", file.toAbsolutePath().toString(),
                "/inheritance:r",
                "/grant:r", user + ":F");
            // Merging the streams leaves one stream to drain, so a full stderr pipe cannot block
            // icacls.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            // Reading to end of stream blocks until icacls closes its output, so the five-second
            // wait only bounds the time after that.
            proc.getInputStream().readAllBytes();
            if (!proc.waitFor(5, TimeUnit.SECONDS)) {
                proc.destroy();
            }
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] icacls failed for " + file.getFileName() + ": " + t);
        }
    }
}
