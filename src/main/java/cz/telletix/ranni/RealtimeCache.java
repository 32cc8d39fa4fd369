/*
 * Holds the last realtime feed fetched by its source. peek returns what is held without any
 * request; get reuses a feed younger than 30 seconds, and otherwise starts one fetch in the
 * background and waits for it at most the given time, so a slow server delays planning by no
 * more than that. connection tells how the snapshot was obtained: "none" (nothing fetched yet),
 * "cached", "live", "timeout" or "error" (the last good payload, if any, is kept).
 */
package cz.telletix.ranni;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

final class RealtimeCache {
    interface Source { JSONObject fetch() throws Exception; }
    record Snapshot(JSONObject payload, String connection) {}

    static final long FRESH_MS = 30_000;
    final Source source; JSONObject payload; long fetchedAt; String connection = "none"; CompletableFuture<JSONObject> pending;

    RealtimeCache(Source source) { this.source = source; }

    synchronized Snapshot peek() { return new Snapshot(payload, connection); }

    Snapshot get(long waitMs) {
        CompletableFuture<JSONObject> request;
        synchronized (this) {
            if (payload != null && System.currentTimeMillis() - fetchedAt < FRESH_MS) return new Snapshot(payload, "cached");
            if (pending == null) pending = CompletableFuture.supplyAsync(() -> { try { return source.fetch(); } catch (Exception e) { throw new RuntimeException(e); } });
            request = pending;
        }
        String state;
        try { JSONObject value = request.get(waitMs, TimeUnit.MILLISECONDS); synchronized (this) { if (pending == request) { payload = value; fetchedAt = System.currentTimeMillis(); } } state = "live"; }
        catch (TimeoutException e) { state = "timeout"; }
        catch (Exception e) { state = "error"; }
        synchronized (this) { if (!state.equals("timeout") && pending == request) pending = null; connection = state; return new Snapshot(payload, state); }
    }
}
