package app.httpdns.doh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bytedancehttpdns.httpdns.DnsTaskInfo;
import com.bytedancehttpdns.httpdns.HttpDns;

import java.util.List;

import app.httpdns.doh.support.ResolveHandler;

public class ExpiryTimer {
    public final String host;
    public final int statusCode;
    public final List<DnsTaskInfo.QueryInfo> records;
    public final Handler handler;

    public ExpiryTimer(String host, int statusCode, List<DnsTaskInfo.QueryInfo> records) {
        this.host = host;
        this.statusCode = statusCode;
        this.records = records;
        this.handler = new ResolveHandler(HttpDns.getService().handlerThread().getLooper(), HttpDns.getService());
        this.scheduleExpiry();
    }

    /**
     * Posts message 21 after a fixed 5000 ms; the status code does not change the delay. Because obj
     * is this timer, removeMessages(21, timer) cancels only this timer's message.
     */
    public final void scheduleExpiry() {
        Message msg = Message.obtain();
        msg.obj = this;
        msg.what = 21;
        Bundle b = new Bundle();
        b.putString("httpdns_resolve_result", this.host);
        msg.setData(b);
        this.handler.sendMessageDelayed(msg, 5000L);
    }
}
