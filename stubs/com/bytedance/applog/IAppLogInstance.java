// Stand-in for the analytics SDK's instance interface (com.bytedance.applog.IAppLogInstance),
// which no registry serves: only the member that the upload plug-in calls.
package com.bytedance.applog;

import java.util.HashMap;

public interface IAppLogInstance {
    /** Adds the given custom fields to the header sent with every later analytics event. */
    void setHeaderInfo(HashMap<String, Object> headers);
}
