package com.norrebex.viewercontrol.twitch;

import com.norrebex.viewercontrol.ViewerControl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Twitch chat connection over the IRC websocket. */
public class TwitchIrc {
    /** Twitch's chat address; the system property viewercontrol.twitch.chatUrl, read on each
     *  connect, points the plugin at another server (the loopback stand-in in tests). */
    private static final String URL = "wss://irc-ws.chat.twitch.tv:443";
    /** Cap on a single IRC line. A server could stream content with no "\r\n"
     *  and grow the accumulator without bound; anything bigger than this is
     *  treated as a protocol error. */
    private static final int MAX_LINE_BYTES = 64 * 1024;

    private final ViewerControl plugin;
    private final Consumer<String[]> onMessage;       // [user, text, broadcaster "1"/"0", bits]
    private final Runnable onConnect;
    private WebSocket ws;
    private volatile boolean running = false;
    private volatile boolean loggedIn = false;        // gate for sendNow
    private final AtomicInteger failedSends = new AtomicInteger();
    /** Epoch ms of the last line received from the server; isStale uses it to
     *  spot a half-open connection that died without a close frame. */
    private volatile long lastInboundMs = 0;

    public TwitchIrc(ViewerControl plugin, Runnable onConnect, Consumer<String[]> onMessage) {
        this.plugin = plugin; this.onConnect = onConnect; this.onMessage = onMessage;
    }

    /**
     * A no-op while running. A new scheduler is built on each start, because stop() shuts the old
     * one down and a shut-down executor cannot be reused. The thread is a daemon, so it does not
     * keep the JVM alive.
     */
    public void start() { if (running) return; running = true; reconnector = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "ViewerControl-IRC-Reconnect"); t.setDaemon(true); return t; }); connect(); }

    /**
     * running is cleared first, so the onClose that follows the close frame does not schedule a
     * reconnect.
     */
    public void stop() { running = false; loggedIn = false; try { if (ws != null) ws.sendClose(1000, "bye"); } catch (Exception ignored) {} if (reconnector != null) reconnector.shutdownNow(); }

    public boolean isConnected() { return loggedIn; }

    /** Whether the connection looks dead: logged in but nothing received for
     *  more than six minutes. */
    public boolean isStale(long nowMs) {
        long last = lastInboundMs;
        // 6 * 60 * 1000 = 360 000 ms. The last > 0 test means a socket that has received nothing
        // yet is never called stale.
        return loggedIn && ws != null && last > 0 && (nowMs - last) > 6 * 60 * 1000L;
    }

    /** Ask the channel for its member list (JOIN/PART events only arrive when
     *  members join or leave). The reply comes back as 353 lines, parsed in
     *  handleLine. */
    public void requestNames() {
        if (!loggedIn || ws == null) return;
        String ch = plugin.getTwitchConfig().channel;
        if (ch == null || ch.isEmpty()) return;
        try {
            sendRaw("NAMES #" + ch.toLowerCase(), "names");
            System.out.println("[ViewerControlledPlay] roster: requested NAMES (have "
                + plugin.getChatPoints().rosterSize() + ")");
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] NAMES failed: " + e);
        }
    }
    // Sliding-window send counters. They are static, so they survive a
    // reconnect and are shared by every TwitchIrc instance.
    private static final Deque<Long> sayTimes = new ArrayDeque<>();
    /**
     * Only allowImportantLocked checks SAY_BURST; plain say uses NORMAL_CAP.
     */
    private static final int SAY_BURST = 15;
    private static final long SAY_WINDOW_MS = 30_000L;

    private static final Deque<Long> importantTimes = new ArrayDeque<>();
    private static final Deque<Long> eventTimes     = new ArrayDeque<>();
    /** Combined cap across all outbound sends inside the window. */
    private static final int HARD_CEILING = 18;
    /** Caps per category, so no single kind of line can crowd out the others. */
    private static final int NORMAL_CAP   = 12;
    private static final int EVENT_CAP    = 6;

    private static final Deque<Long> moneyTimes = new ArrayDeque<>();
    // Cap for refund (money) lines.
    private static final int MONEY_CAP = 12;
    private static final int IMPORTANT_BURST = 8;

    private boolean allowImportant() { synchronized (CHAT_BUDGET_LOCK) { return allowImportantLocked(); } }
    /** Caller holds CHAT_BUDGET_LOCK. */
    private boolean allowImportantLocked() {
        long now = System.currentTimeMillis();
        while (!importantTimes.isEmpty() && now - importantTimes.peekFirst() > SAY_WINDOW_MS) importantTimes.pollFirst();
        while (!sayTimes.isEmpty() && now - sayTimes.peekFirst() > SAY_WINDOW_MS) sayTimes.pollFirst();
        // At most 8 important lines per 30 s window. Each accepted line is also added to sayTimes,
        // so it counts toward the shared window.
        if (importantTimes.size() >= IMPORTANT_BURST) {
            System.out.println("[ViewerControlledPlay] chat: important message dropped (reserved budget)");
            return false;
        }
        importantTimes.addLast(now);
        // Back the reservation out again if the shared window is full.
        if (sayTimes.size() >= SAY_BURST || totalSentLocked(now) >= HARD_CEILING) {
            System.out.println("[ViewerControlledPlay] chat: important message dropped (window full)");
            importantTimes.pollLast();
            return false;
        }
        sayTimes.addLast(now);
        return true;
    }

    private boolean allowSay() { synchronized (CHAT_BUDGET_LOCK) { return allowSayLocked(); } }
    /** Total sends across every category inside the window; called under
     *  CHAT_BUDGET_LOCK so a check and the reservation cannot race apart. */
    private int totalSentLocked(long now) {
        pruneLocked(sayTimes, now); pruneLocked(importantTimes, now);
        pruneLocked(eventTimes, now); pruneLocked(moneyTimes, now);
        // Every important line is also in sayTimes, so importantTimes is not added again.
        return sayTimes.size() + eventTimes.size() + moneyTimes.size();
    }

    /**
     * Strict '>': an entry exactly 30 000 ms old still counts. At 30 001 ms it is removed.
     */
    private static void pruneLocked(Deque<Long> q, long now) {
        while (!q.isEmpty() && now - q.peekFirst() > SAY_WINDOW_MS) q.pollFirst();
    }

    private boolean allowSayLocked() {
        long now = System.currentTimeMillis();
        while (!sayTimes.isEmpty() && now - sayTimes.peekFirst() > SAY_WINDOW_MS) sayTimes.pollFirst();
        // Count against the hard ceiling too.
        if (sayTimes.size() >= NORMAL_CAP || totalSentLocked(now) >= HARD_CEILING) {
            System.out.println("[ViewerControlledPlay] chat: dropping a message (rate limit)");
            return false;
        }
        sayTimes.addLast(now);
        return true;
    }

    /** Refund lines that could not be sent yet; flushed on the next 001 and by
     *  drainPendingRefunds. At REFUND_QUEUE_MAX the oldest line is dropped with
     *  a log line. */
    private static final Deque<String> pendingRefunds = new ArrayDeque<>();
    /** Lock for the shared outbound chat window, so checking and taking a slot
     *  is one step. */
    private static final Object CHAT_BUDGET_LOCK = new Object();
    private static final int REFUND_QUEUE_MAX = 200;
    /** Outcomes of sayMustReachOrQueue: sent, parked because not connected,
     *  or refused by the budget (not parked). */
    private static final int SENT = 0, QUEUED = 1, REFUSED = 2;

    /** Send at most one parked refund line. A line that cannot go out is put
     *  back at the front of the queue. */
    public void drainPendingRefunds() {
        if (!loggedIn || ws == null) return;
        String next;
        synchronized (pendingRefunds) { next = pendingRefunds.pollFirst(); }
        if (next == null) return;
        int result = sayMustReachOrQueue(next);
        // The line was polled from the front, so putting it back at the front keeps the queue
        // oldest-first.
        if (result == REFUSED) {                               // budget full - put it back and wait
            synchronized (pendingRefunds) { pendingRefunds.addFirst(next); }
            return;
        }
        if (result == QUEUED) {                                // not connected - it was parked at the back; move it to the front
            // sayMustReachOrQueue parked the line at the back. It is moved to the front only
            // if it is still the last element, so a line queued by another thread in between
            // is not moved by mistake.
            synchronized (pendingRefunds) { if (pendingRefunds.peekLast() != null && pendingRefunds.peekLast().equals(next)) { pendingRefunds.pollLast(); pendingRefunds.addFirst(next); } }
            return;
        }
    }
    /** Send up to two parked refund lines after login; the rest, and everything
     *  from a line the budget refuses, go back to the front of the queue. */
    private void flushPendingRefunds() {
        final List<String> out;
        synchronized (pendingRefunds) {
            if (pendingRefunds.isEmpty()) return;
            out = new ArrayList<>(pendingRefunds);
            pendingRefunds.clear();
        }
        int budget = 2;
        for (int i = 0; i < out.size(); i++) {
            // Post-decrement: with budget 2, i = 0 and i = 1 pass and i = 2 reshelves, so at most
            // two lines go out per flush.
            if (budget-- <= 0) {                           // budget spent - reshelve the rest
                // Walking backwards with addFirst keeps the original order ahead of anything
                // queued meanwhile. Example: out = [a, b, c, d], budget 2: a and b are sent, then
                // c and d go back, giving the queue [c, d, ...].
                synchronized (pendingRefunds) { for (int j = out.size() - 1; j >= i; j--) pendingRefunds.addFirst(out.get(j)); }
                return;
            }
            if (sayMustReachOrQueue(out.get(i)) == REFUSED) {   // budget full - reshelve this line and the rest
                synchronized (pendingRefunds) { for (int j = out.size() - 1; j >= i; j--) pendingRefunds.addFirst(out.get(j)); }
                return;
            }
        }
    }

    /** Event lines with their own cap; dropped, never queued, when the budget
     *  is full. */
    public void sayEvent(String message) {
        if (!loggedIn || ws == null) { System.out.println("[ViewerControlledPlay] chat: event line skipped (not connected): " + message); return; }
        synchronized (CHAT_BUDGET_LOCK) {
            long now = System.currentTimeMillis();
            while (!eventTimes.isEmpty() && now - eventTimes.peekFirst() > SAY_WINDOW_MS) eventTimes.pollFirst();
            if (eventTimes.size() >= EVENT_CAP || totalSentLocked(now) >= HARD_CEILING) {
                System.out.println("[ViewerControlledPlay] chat: event line dropped (budget): " + message);
                return;
            }
            eventTimes.addLast(now);
        }
        sendNow(message);
    }

    /** Refund line that must reach chat: sent when the money budget allows,
     *  otherwise parked in pendingRefunds for a later flush. */
    public void sayMustReach(String message) {
        // sayMustReachOrQueue already parks the line on QUEUED, so only REFUSED needs parking
        // here; a line is never queued twice.
        if (sayMustReachOrQueue(message) == REFUSED) queueRefund(message);
    }
    /** Try to send a refund line. Returns SENT when it went to sendMoney, QUEUED
     *  when it was parked because the connection is down, REFUSED when the budget
     *  had no slot (the caller must keep the line). */
    private int sayMustReachOrQueue(String message) {
        if (!loggedIn || ws == null) {
            // Not reaching the budget gate at all - park without the budget log
            // line, so a not-linked bot cannot spam the console.
            queueRefund(message);
            return QUEUED;
        }
        // Reserve one send against the shared outbound allowance under the lock.
        boolean sentDirectly;
        synchronized (CHAT_BUDGET_LOCK) {
            long now = System.currentTimeMillis();
            while (!sayTimes.isEmpty() && now - sayTimes.peekFirst() > SAY_WINDOW_MS) sayTimes.pollFirst();
            pruneLocked(moneyTimes, now);
            if (moneyTimes.size() >= MONEY_CAP || totalSentLocked(now) >= HARD_CEILING) {
                // No slot right now; the caller keeps the line for a later retry.
                sentDirectly = false;
                System.out.println("[ViewerControlledPlay] chat: refund line deferred (budget): " + message);
            } else {
                moneyTimes.addLast(now);
                sentDirectly = true;
            }
        }
        // The send happens outside CHAT_BUDGET_LOCK, so network work never holds the budget lock.
        if (!sentDirectly) return REFUSED;
        sendMoney(message);
        return SENT;
    }

    private void queueRefund(String message) {
        synchronized (pendingRefunds) {
            // The queue never exceeds REFUND_QUEUE_MAX (200); each line added at the limit evicts
            // the oldest.
            if (pendingRefunds.size() >= REFUND_QUEUE_MAX) {
                String evicted = pendingRefunds.pollFirst();
                System.out.println("[ViewerControlledPlay] refund queue full, oldest line lost: " + evicted);
            }
            pendingRefunds.addLast(message);
        }
    }

    /** Higher-priority chat with its own reserved budget, still counted against
     *  the shared window. */
    public void sayImportant(String message) {
        if (!loggedIn || ws == null) return;
        if (!allowImportant()) return;    // dropped - never queued
        sendNow(message);
    }

    // Ordinary chat: rate-limited and only sent while logged in.
    public void say(String message) { if (!loggedIn || ws == null) return; if (!allowSay()) return; sendNow(message); }

    // Tail of the outbound send chain; sends go out one after another.
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    /** Transmit a refund line whose budget slot sayMustReachOrQueue already
     *  reserved. A failed send re-queues the line. */
    private void sendMoney(String message) {
        synchronized (this) {
            // The connection may have dropped since the budget slot was reserved. In that case the
            // line is parked, and the slot stays used until it ages out.
            if (!loggedIn || ws == null) { queueRefund(message); return; }
            WebSocket socket = ws;
            // The handle step turns a failed or timed-out earlier send into null, so one bad send
            // cannot fail every later one. Each send starts only after the previous one completes.
            // orTimeout starts counting when the stage is built, so the 5 seconds include time
            // spent waiting behind earlier sends in the chain.
            sendChain = sendChain.handle((ok, err) -> null)
                .thenCompose(ignored -> socket.sendText("PRIVMSG #" + plugin.getTwitchConfig().channel.toLowerCase() + " :" + message, true))
                .orTimeout(5, TimeUnit.SECONDS)
                .whenComplete((ok, err) -> {
                    if (err != null) {
                        System.out.println("[ViewerControlledPlay] IRC money line failed, re-queued: " + err);
                        queueRefund(message);
                        // failedSends is shared by sendMoney and sendRaw. It goes back to 0 on
                        // reaching 3 and on each 001.
                        if (failedSends.incrementAndGet() >= 3) {
                            failedSends.set(0);
                            System.out.println("[ViewerControlledPlay] IRC: 3 sends failed - reconnecting");
                            try { if (plugin != null) plugin.runOnChat(plugin::startTwitchChat); } catch (Throwable ignored) {}
                        }
                    }
                });
        }
    }

    /** Append a raw line to the send chain, with no budget gate of its own.
     *  Failures are logged; three in a row trigger a reconnect. */
    private void sendRaw(String payload, String label) {
        synchronized (this) {
            if (!loggedIn || ws == null) return;
            WebSocket socket = ws;
            // Same chain as sendMoney, so PONG, NAMES, chat and refund lines all reach the socket
            // in the order they were appended. exceptionally returns null, so the chain continues
            // after a failed or timed-out line.
            sendChain = sendChain.handle((ok, err) -> null)
                .thenCompose(ignored -> socket.sendText(payload, true))
                .orTimeout(5, TimeUnit.SECONDS)
                .exceptionally(e -> { System.out.println("[ViewerControlledPlay] IRC " + label + " dropped: " + e); if (failedSends.incrementAndGet() >= 3) { failedSends.set(0); System.out.println("[ViewerControlledPlay] IRC: 3 sends failed - reconnecting"); try { if (plugin != null) plugin.runOnChat(plugin::startTwitchChat); } catch (Throwable ignored) {} } return null; });
        }
    }
    private void sendNow(String message) {
        if (!loggedIn || ws == null) return;
        String ch = plugin.getTwitchConfig().channel;
        if (ch == null || ch.isEmpty()) return;
        sendRaw("PRIVMSG #" + ch.toLowerCase() + " :" + message, "say");
    }

    private void connect() {
        String token = plugin.getTwitchConfig().accessToken; String channel = plugin.getTwitchConfig().channel;
        // No reconnect is scheduled on this path, so nothing retries from here.
        if (token == null || token.isEmpty() || channel == null || channel.isEmpty()) { System.out.println("[ViewerControlledPlay] IRC: not linked, skipping connect"); return; }

        HttpClient client = http;
        // Double-checked creation on the volatile static field, so all instances share one client.
        if (client == null) synchronized (TwitchIrc.class) {
            if (http == null) {
                http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
            }
            client = http;
        }
        // join blocks the calling thread until the handshake finishes, for up to the 20 s connect
        // timeout.
        try { ws = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(20)).buildAsync(URI.create(System.getProperty("viewercontrol.twitch.chatUrl", URL)), new Listener(token, channel)).join(); }
        catch (Exception e) { System.out.println("[ViewerControlledPlay] IRC connect failed: " + e); scheduleReconnect(); }
    }

    // Capped exponential backoff (5s start, 60s cap) on one reusable scheduler.
    private int reconnectDelay = 5;
    private ScheduledExecutorService reconnector;
    /**
     * The delays run 5, 10, 20, 40, 60, 60 s, and a successful 001 resets them to 5. After stop()
     * the schedule call is rejected, and that rejection is ignored.
     */
    private void scheduleReconnect() { if (!running) return; int delay = reconnectDelay; reconnectDelay = Math.min(60, reconnectDelay * 2); System.out.println("[ViewerControlledPlay] IRC reconnect in " + delay + "s"); try { reconnector.schedule(this::connect, delay, TimeUnit.SECONDS); } catch (Exception ignored) {} }

    // Counts authentication failures across reconnects so a bad token does not
    // loop forever: the first two failures refresh the token, the third stops.
    private int authFailures = 0;

    private static volatile HttpClient http;   // one per JVM, created lazily

    private class Listener implements WebSocket.Listener {
        private final String token, channel;
        /**
         * A WebSocket delivers onText calls for one socket one at a time, so buf is used without a
         * lock.
         */
        private final StringBuilder buf = new StringBuilder();
        Listener(String token, String channel) { this.token = token; this.channel = channel; }
        /**
         * request(1) comes first so the first server message is delivered. PASS must precede NICK
         * for registration, and the bot logs in under the channel's own name. A WebSocket takes one
         * send at a time, so the four lines are chained, and later sends queue behind them.
         */
        @Override public void onOpen(WebSocket webSocket) { webSocket.request(1); synchronized (TwitchIrc.this) { sendChain = webSocket.sendText("PASS oauth:" + token, true).thenCompose(w -> w.sendText("NICK " + channel.toLowerCase(), true)).thenCompose(w -> w.sendText("CAP REQ :twitch.tv/tags twitch.tv/commands twitch.tv/membership", true)).thenCompose(w -> w.sendText("JOIN #" + channel.toLowerCase(), true)); } System.out.println("[ViewerControlledPlay] IRC connecting as " + channel); }
        // Roster built from 353 lines; handed over on 366 (see handleLine).
        private final Set<String> namesBuffer = ConcurrentHashMap.newKeySet();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // The check runs before the append, so buf never holds more than MAX_LINE_BYTES chars
            // (UTF-16 units, not encoded bytes). Returning without request(1) stops further onText
            // calls for this socket after the close is sent.
            if (buf.length() + data.length() > MAX_LINE_BYTES) {
                // Don't keep growing the buffer; drop it and close the socket.
                System.out.println("[ViewerControlledPlay] IRC line exceeded " + MAX_LINE_BYTES + " bytes - dropping buffer and reconnecting");
                buf.setLength(0);
                try { webSocket.sendClose(1000, "line too long"); } catch (Exception ignored) {}
                return null;
            }
            buf.append(data);
            // Lines are split only once the whole message has arrived (last == true). One message
            // can hold several lines; "\r\n" and bare "\n" both separate them, and the empty
            // pieces between them are skipped.
            if (last) { String all = buf.toString(); buf.setLength(0); for (String line : all.split("\\r?\\n")) { if (!line.isEmpty()) handleLine(webSocket, line); } }
            webSocket.request(1); return null;
        }
        /** Strip the trailing " :<text>" body of a PRIVMSG/NOTICE/USERNOTICE/
         * WHISPER/CLEARMSG/CLEARCHAT line and return just the protocol part, so
         * text in the body cannot be matched as protocol. Other lines (PING, 353,
         * JOIN, ...) are returned unchanged. */
        private static String protocolOnly(String line) {
            // Example: in "@t :u!u@h PRIVMSG #c :hi 366 x", the body is cut off. The " 366 " check
            // below then cannot match chat text. The search for " :" starts at the verb, so the "
            // :" that ends the tag block is not taken as the body.
            if (!line.contains(" PRIVMSG ") && !line.contains(" NOTICE ")
                && !line.contains(" USERNOTICE ") && !line.contains(" WHISPER ")
                && !line.contains(" CLEARMSG ") && !line.contains(" CLEARCHAT ")) return line;
            int verb = line.indexOf(" PRIVMSG ");
            if (verb < 0) verb = line.indexOf(" NOTICE ");
            if (verb < 0) verb = line.indexOf(" USERNOTICE ");
            if (verb < 0) verb = line.indexOf(" WHISPER ");
            if (verb < 0) verb = line.indexOf(" CLEARMSG ");
            if (verb < 0) verb = line.indexOf(" CLEARCHAT ");
            if (verb < 0) return line;
            int body = line.indexOf(" :", verb);
            return body > 0 ? line.substring(0, body) : line;
        }

        private void handleLine(WebSocket webSocket, String line) {
            lastInboundMs = System.currentTimeMillis();
            String proto = protocolOnly(line);
            // The reply goes through sendRaw, which drops it until 001 has set loggedIn, so a PING
            // received before login gets no PONG.
            if (proto.startsWith("PING")) { sendRaw("PONG :tmi.twitch.tv", "pong"); return; }

            // Auth failures arrive as a server NOTICE. The command is parsed as the
            // token after the tags and prefix, so tag or body text cannot fake it.
            String authVerb = "";
            {
                // Example: "@a=b :tmi.twitch.tv NOTICE * :Login authentication failed" skips the
                // tag block, then the prefix, and yields authVerb = "NOTICE". A line with no
                // spaces yields the whole remainder.
                int cursor = 0;
                if (line.startsWith("@")) {                      // skip IRCv3 tags
                    int sp = line.indexOf(' ');
                    cursor = (sp < 0) ? line.length() : sp + 1;
                }
                if (cursor < line.length() && line.charAt(cursor) == ':') {
                    int sp = line.indexOf(' ', cursor);
                    cursor = (sp < 0) ? line.length() : sp + 1;
                }
                int vEnd = line.indexOf(' ', cursor);
                authVerb = (vEnd < 0) ? line.substring(cursor) : line.substring(cursor, vEnd);
            }
            boolean authFail = authVerb.equals("NOTICE")
                && (line.contains("Login authentication failed") || line.contains("Improperly formatted auth"));
            if (authFail) {
                authFailures++;
                // On the third failure no close is sent, so this path starts no reconnect itself.
                // authFailures goes back to 0 only on a successful 001.
                if (authFailures >= 3) {
                    System.out.println("[ViewerControlledPlay] IRC auth failed " + authFailures
                        + " times - stopping. Check channel= in twitch-config.properties and that your Twitch app has the"
                        + " chat:read and chat:edit scopes, then run /ch_twitch to re-link.");
                    try { plugin.noticeText("Twitch chat rejected this account - check channel= in twitch-config.properties"
                        + " and the chat:read / chat:edit scopes, then /ch_twitch to re-link."); }
                    catch (Throwable ignored) {}
                    return;                                     // give up instead of reconnecting
                }
                System.out.println("[ViewerControlledPlay] IRC auth failed - refreshing token (" + authFailures + "/3)");
                // The close leads to onClose, which schedules the reconnect; the token refresh
                // runs separately on the scheduler.
                try { webSocket.sendClose(1000, "auth"); } catch (Exception ignored) {}
                Runnable refresh = () -> { try { plugin.refreshTwitchToken(); } catch (Throwable t) { System.out.println("[ViewerControlledPlay] token refresh failed: " + t); } };
                // Refresh on the reconnect scheduler, not on the listener thread.
                try {
                    // The refresh runs off the listener thread, so incoming messages keep being
                    // handled meanwhile.
                    if (reconnector != null) reconnector.execute(refresh);
                    else plugin.runOnChat(refresh);
                } catch (RejectedExecutionException gone) {
                    plugin.runOnChat(refresh);                  // scheduler shut down (stop()) - fall back to chat thread
                }
                return;
            }

            if (proto.length() > 1 && proto.charAt(0) == ':') {
                int joinAt = proto.indexOf(" JOIN #");
                int partAt = proto.indexOf(" PART #");
                if (joinAt > 0 || partAt > 0) {
                    boolean joining = joinAt > 0;
                    String who = proto.substring(1, joining ? joinAt : partAt);
                    int bang = who.indexOf('!'); if (bang > 0) who = who.substring(0, bang);
                    if (joining) plugin.getChatPoints().joined(who); else plugin.getChatPoints().left(who);
                    return;                                   // presence handled - nothing else to inspect
                }
            }

            // JOIN/PART only fire on membership changes, so members already in chat
            // come from NAMES: 353 lines (possibly many) are collected, then the 366
            // end-of-list replaces the roster.
            if (proto.contains(" 366 ")) { // end of NAMES
                // An empty NAMES result leaves the current roster untouched.
                if (!namesBuffer.isEmpty()) {
                    plugin.getChatPoints().replaceRoster(namesBuffer);
                    System.out.println("[ViewerControlledPlay] roster synced from NAMES: " + namesBuffer.size() + " viewer(s)");
                    namesBuffer.clear();
                }
                return;
            }
            if (proto.contains(" 353 ")) { // names list
                // Example: ":tmi.twitch.tv 353 bot = #chan :alice bob" adds "alice" and "bob".
                // Names collect across several 353 lines until 366.
                int sep = proto.indexOf(" :", proto.indexOf(" 353 "));
                if (sep > 0) {
                    List<String> names = new ArrayList<>();
                    for (String u : proto.substring(sep + 2).trim().split(" ")) if (!u.isBlank()) names.add(u);
                    namesBuffer.addAll(names);
                }
                return;
            }

            // 001: the server accepted the PASS/NICK registration; the connection
            // is now logged in.
            if (proto.contains(" 001 ")) {
                // A 353 list that never reached its 366 on an earlier connection must not leak
                // into this one.
                namesBuffer.clear(); // discard any half-collected roster from a prior connection
                // loggedIn must be true before sendRaw, because sendRaw drops everything until
                // then. authFailures, failedSends and the backoff delay all restart on a
                // successful login.
                failedSends.set(0); authFailures = 0; loggedIn = true; sendRaw("NAMES #" + plugin.getTwitchConfig().channel.toLowerCase(), "names"); reconnectDelay = 5; System.out.println("[ViewerControlledPlay] IRC connected to #" + channel);
                try { if (onConnect != null) onConnect.run(); } catch (Exception ignored) {}
                // Send refunds parked while the connection was down.
                flushPendingRefunds();
                return;
            }
            // Sub/gift USERNOTICE (not a PRIVMSG) - feeds the helper tracker.
            if (proto.contains(" USERNOTICE ")) { handleUserNotice(line); return; }
            // The full line is used here, not proto, because the message text is needed.
            int priv = line.indexOf(" PRIVMSG ");
            if (priv < 0) return;
            String prefix = line.substring(0, priv);
            // For a tagged line the prefix still carries the tags. A non-empty display-name tag
            // below replaces this value.
            String user = prefix.startsWith(":") ? prefix.substring(1) : prefix;
            int bang = user.indexOf('!'); if (bang > 0) user = user.substring(0, bang);
            boolean isBroadcaster = false;
            int bits = 0;            // Bits cheered on this message (0 = none)
            if (line.startsWith("@")) {
                // The first " :" ends the tag block, because tags always come before the
                // ":prefix".
                int tagEnd = line.indexOf(" :");
                String tags = line.substring(0, tagEnd > 0 ? tagEnd : line.length());
                String dn = extractTag(tags, "display-name"); if (dn != null && !dn.isEmpty()) user = dn;
                String badges = extractTag(tags, "badges"); if (badges != null && badges.contains("broadcaster/1")) isBroadcaster = true;
                // An unparseable bits value leaves bits at 0.
                String b = extractTag(tags, "bits"); if (b != null) { try { bits = Integer.parseInt(b); } catch (Exception ignored) {} }
            }
            // Fallback: the channel owner is the broadcaster even if the badge
            // tag wasn't parsed.
            if (!isBroadcaster && channel != null && channel.equalsIgnoreCase(user)) isBroadcaster = true;
            // The first " :" after PRIVMSG starts the text, so colons inside the message are kept.
            // Example: "... PRIVMSG #c :a :b" gives "a :b".
            int colon = line.indexOf(" :", priv); if (colon < 0) return;
            String message = line.substring(colon + 2);
            try { onMessage.accept(new String[] { user, message, isBroadcaster ? "1" : "0", String.valueOf(bits) }); } catch (Exception e) { System.out.println("[ViewerControlledPlay] IRC message handler error: " + e); }
        }

        // --- Sub and gift notifications (Twitch USERNOTICEs) ---
        // USERNOTICE carries a msg-id tag:
        //   submysterygift  - a mass-gift batch; the count is in a tag.
        //   subgift         - a single gift, or one recipient of a mass gift.
        //   resub / sub     - a viewer's own (re)subscription.
        // After a submysterygift batch, subgift lines from the same sender within
        // MASS_GIFT_WINDOW_MS are skipped, since the batch already counted them.
        private final Map<String, Long> recentMassGift = new ConcurrentHashMap<>();
        private static final long MASS_GIFT_WINDOW_MS = 15_000L;

        /** Handle a sub/gift USERNOTICE; each one is logged with its msg-id,
         *  login, sub plan and gift count. */
        private void handleUserNotice(String line) {
            try {
                if (!line.startsWith("@")) return;
                int tagEnd = line.indexOf(" :");
                String tags = (tagEnd > 0) ? line.substring(0, tagEnd) : line;
                String msgId = extractTag(tags, "msg-id");
                String plan = extractTag(tags, "msg-param-sub-plan");
                System.out.println("[ViewerControlledPlay] USERNOTICE msg-id=" + msgId
                    + " login=" + extractTag(tags, "login")
                    + " plan=" + plan
                    + " gifts=" + extractTag(tags, "msg-param-mass-gift-count"));
                String sender = extractTag(tags, "login");
                if (sender == null || sender.isEmpty()) {
                    // fall back to the text before the first '!'
                    String prefix = line.substring(1);
                    int bang = prefix.indexOf('!');
                    sender = bang > 0 ? prefix.substring(0, bang) : null;
                }
                if (sender == null || sender.isEmpty()) return;
                // Lowercasing makes the login tag and the prefix fallback produce the same key for
                // one sender.
                String who = sender.toLowerCase();
                if ("submysterygift".equals(msgId)) {
                    int count = 1;
                    String c = extractTag(tags, "msg-param-mass-gift-count");
                    // An unparseable count leaves the default of 1.
                    if (c != null) { try { count = Integer.parseInt(c); } catch (Exception ignored) {} }
                    recentMassGift.put(who, System.currentTimeMillis());
                    plugin.getHelperTracker().record(who, count);
                    plugin.getHelperTracker().awardGiftSp(who, count);   // SP per gifted sub
                } else if ("subgift".equals(msgId)) {
                    Long last = recentMassGift.get(who);
                    // Every suppressed subgift refreshes the timestamp. A long run of recipient
                    // lines stays suppressed as long as the gaps stay under 15 000 ms.
                    if (last != null && System.currentTimeMillis() - last < MASS_GIFT_WINDOW_MS) {
                        // inside a batch window: the batch already counted the full total,
                        // so skip the per-recipient line to avoid double-counting.
                        recentMassGift.put(who, System.currentTimeMillis());
                        return;
                    }
                    plugin.getHelperTracker().record(who, 1);            // a single gift
                    plugin.getHelperTracker().awardGiftSp(who, 1);
                } else if ("resub".equals(msgId) || "sub".equals(msgId)) {
                    // Viewer's own resub/subscribe.
                    plugin.getHelperTracker().rewardOwnSub(who, plan);
                }
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] USERNOTICE parse failed: " + e);
            }
        }
        private String extractTag(String tags, String key) {
            // substring(1) drops the leading '@'. The first matching key wins, a key with no value
            // returns "", and tag escapes are not decoded.
            for (String part : tags.substring(1).split(";")) {
                if (part.startsWith(key + "=")) return part.substring(key.length() + 1);
            }
            return null;
        }

        /**
         * Both close and error clear loggedIn first, so every send path stops before the
         * reconnect.
         */
        @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) { loggedIn = false; System.out.println("[ViewerControlledPlay] IRC closed: " + statusCode + " " + reason); scheduleReconnect(); return null; }
        @Override public void onError(WebSocket webSocket, Throwable error) { loggedIn = false; System.out.println("[ViewerControlledPlay] IRC error: " + error); scheduleReconnect(); }
    }
}
