/*
 * Registers a variable named "ApplicationContext" whose getter returns the application context,
 * ignoring its arguments.
 */
package com.volcengine.bd_file_upload;

import android.content.Context;

import com.volcengine.VolcApiEngine.runtime.MessageConsumer;

public class NativeVariableManager {
    static void init(MessageConsumer msgClient, Context appContext){
        msgClient.proto.variableManager.registerVar("ApplicationContext", args -> appContext.getApplicationContext());
    }
}
