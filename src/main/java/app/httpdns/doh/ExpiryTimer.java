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
    public final int ttl;
    public final List<DnsTaskInfo.QueryInfo> records;
    public final Handler handler;

    public ExpiryTimer(String host, int ttl, List<DnsTaskInfo.QueryInfo> records) {
        this.host = host;
        this.ttl = ttl;
        this.records = records;
        this.handler = new ResolveHandler(HttpDns.getService().handlerThread().getLooper(), HttpDns.getService());
        this.scheduleExpiry();
    }

    /**
     * Posts message 21 after a fixed 5000 ms; the ttl field does not change the delay. Because obj
     * is this timer, removeMessages(21, timer) cancels only this timer's message.
     */
    public final void scheduleExpiry() {
        Message m1 = Message.obtain();
        m1.obj = this;
        m1.what = 21;
        Bundle b = new Bundle();
        b.putString("httpdns_resolve_result", this.host);
        m1.setData(b);
        this.handler.sendMessageDelayed(m1, 5000L);
    }
}
