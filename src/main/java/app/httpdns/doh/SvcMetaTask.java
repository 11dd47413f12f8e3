/*
 * Fetches the service metadata config and applies it to DnsConfig. The raw JSON is saved to shared
 * preferences only when applyConfig accepts a new version. The task then schedules message 30 on
 * the HttpDns handler to run again after the update interval.
 */
package app.httpdns.doh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;

import com.bytedancehttpdns.httpdns.HttpDns;

import java.util.concurrent.Callable;

import org.json.JSONException;

@SuppressWarnings("unused")
public class SvcMetaTask implements Callable {

    @Override
    public Object call() {
        // This query passes an empty host, the standard format and no plain HTTP.
        DnsResponse response = DnsResolver.resolveWithFallback(
                DnsResolver.QueryType.SVCMETA, "", false, false);
        String json = response.json;
        if (!TextUtils.isEmpty(json)) {
            DnsConfig config = DnsConfig.getInstance();
            try {
                if (config.applyConfig(json)) {
                    SharedPreferences prefs = HttpDns.getService().depend.getContext().getSharedPreferences("ss_vehttpdns_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("svc_meta", json);
                    editor.apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rescheduled whether or not the fetch or the parse succeeded.
        Message msg = Message.obtain();

        msg.what = 30;
        msg.obj = this;
        HttpDns.handler.sendMessageDelayed(msg,
                DnsConfig.getInstance().updateIntervalMinutes.get() * 60 * 1000L);
        return null;
    }
}
