package com.volcengine.VolcApiEngine;

/**
 * Receives the messages that the native side sends to the Dart side; MessageSender calls it with
 * the event name and the JSON text of its CallParams.
 */
public interface IEventReceiver {
    void OnEvent(String event, String data);
}
