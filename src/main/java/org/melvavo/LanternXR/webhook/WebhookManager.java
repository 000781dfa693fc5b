package org.melvavo.LanternXR.webhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.melvavo.LanternXR.LanternXR;
import org.melvavo.LanternXR.config.ConfigManager;

/**
 * Posts detections to a Discord webhook. Posts run one at a time on a daemon thread of their own,
 * so the server thread never waits on the network.
 */
public final class WebhookManager {

    private static final int TIMEOUT_MILLIS = 5000;
    private static final int ALERT_COLOR = 0xFF5555;
    private static final int WARNING_COLOR = 0xFFAA00;

    private final LanternXR plugin;
    private final ConfigManager config;
    private final ExecutorService executor;

    public WebhookManager(final LanternXR plugin, final ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "LanternXR-Webhook");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The URL, name and avatar are read when the detection is sent, so a reload applies to the
     * next post. A blank URL sends nothing.
     */
    public void sendDetection(final Player player, final float confidence, final int violationLevel,
                              final boolean isAlert) {
        final String url = config.getWebhookUrl();
        if (url == null || url.isBlank()) {
            return;
        }

        final JsonArray fields = new JsonArray();
        fields.add(field("Player", player.getName()));
        // One decimal, as in the chat alerts.
        fields.add(field("Confidence", String.format("%.1f%%", confidence * 100)));
        fields.add(field("Violation level", String.valueOf(violationLevel)));

        final JsonObject embed = new JsonObject();
        embed.addProperty("title", isAlert ? "X-Ray alert" : "X-Ray warning");
        embed.addProperty("color", isAlert ? ALERT_COLOR : WARNING_COLOR);
        embed.add("fields", fields);

        final JsonArray embeds = new JsonArray();
        embeds.add(embed);

        final JsonObject payload = new JsonObject();
        payload.addProperty("username", config.getWebhookUsername());
        // Discord refuses an empty avatar URL, so a blank one is left out.
        if (!config.getWebhookAvatarUrl().isBlank()) {
            payload.addProperty("avatar_url", config.getWebhookAvatarUrl());
        }
        payload.add("embeds", embeds);

        final String body = payload.toString();
        executor.execute(() -> post(url, body));
    }

    private static JsonObject field(final String name, final String value) {
        final JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", true);
        return field;
    }

    /**
     * A failed post is logged and dropped; it is never retried or thrown.
     */
    private void post(final String url, final String body) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            connection.disconnect();
            if (status >= 300) {
                plugin.getLogger().warning("Webhook answered HTTP " + status);
            }
        } catch (IOException | IllegalArgumentException e) {
            plugin.getLogger().warning("Failed to send webhook: " + e);
        }
    }

    /**
     * Queued posts get five seconds to finish before the thread is interrupted.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }
}
