package com.volcengine.VolcApiEngine.runtime;

/**
 * Holds the instance and variable registry shared by the sending and receiving sides.
 */
public class MessageBase {
    public final ProtoImpl proto = new ProtoImpl();
}
