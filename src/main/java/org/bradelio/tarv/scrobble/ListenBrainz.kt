package org.bradelio.tarv.scrobble

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ListenBrainz wire format. Raw org.json. One listen is shaped under `track_metadata`, with
// client info in `additional_info`. Optional fields are OMITTED when unknown, never sent as
// empty strings. No wall-clock: listenedAt is always passed in.
@Throws(JSONException::class)
fun listenJson(l: Listen, client: ClientId): JSONObject {
    val info = JSONObject()
        .put("submission_client", client.name)
        .put("submission_client_version", client.version)
    // Each optional field is added only when non-null, so unknown values are absent rather than
    // empty.
    l.station?.let { info.put("music_service_name", it) }
    l.originUrl?.let { info.put("origin_url", it) }
    l.durationMs?.let { info.put("duration_ms", it) }
    val meta = JSONObject()
        .put("artist_name", l.artist)
        .put("track_name", l.title)
        .put("additional_info", info)
    val json = JSONObject().put("track_metadata", meta)
    // Omitted when null, which is how playing_now sends a listen without a timestamp.
    l.listenedAt?.let { json.put("listened_at", it) }
    return json
}

/** The POST payload: `{"listen_type": listenType, "payload": [listens]}`. */
fun submitBody(listenType: String, listens: List<Listen>, client: ClientId): JSONObject {
    val payload = JSONArray()
    // Payload order follows the input list.
    listens.forEach { payload.put(listenJson(it, client)) }
    return JSONObject().put("listen_type", listenType).put("payload", payload)
}
