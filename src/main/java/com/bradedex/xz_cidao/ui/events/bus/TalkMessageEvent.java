package com.bradedex.xz_cidao.ui.events.bus;

import org.json.JSONObject;

/**
 * A message pushed on the talk group channel: {"op": "talk" | "user", "data": {...}}.
 */
public class TalkMessageEvent {
    public final JSONObject data;

    public TalkMessageEvent(JSONObject data) {
        this.data = data;
    }
}
