/*
 * Tests the plug-in by attaching it to a FlutterEngine and talking to it as the Dart side would
 * over the CH channel. callApi carries a JSON params string and gets back one JSON envelope of
 * status and msg, while the plug-in sends events through onEvent. p builds those params, ok and
 * fail unwrap the envelope, and inst builds the reference form of a registered instance. Fx and
 * Shade are native classes for the reflective calls to reach. The stub installed in attach answers
 * every event that waits for a result by calling back with instance_event_result and the event's
 * trace id.
 */
package com.volcengine.bd_file_upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The plug-in attached to an engine; the Dart side talks to it only through the messenger. */
@RunWith(RobolectricTestRunner.class)
public class BdFileUploadPluginTest {
    /**
     * The channel name, the class names targeted, and the call types used in params.
     */
    static final String CH = "com.volcengine.hybrid_runtime", POINT = "android.graphics.Point",
            VIEW = "android.view.View", FX = Fx.class.getName(), NEW = "new_instance",
            INVOKE = "instance_method_invoke", GET = "instance_member_get", SET = "instance_member_set";
    /**
     * A variable reference that the plug-in resolves to the application context, as the last check
     * in take confirms.
     */
    static final Map<String, Object> APP_CONTEXT = JSON.parseObject("{'_type':'variable','_varName':'ApplicationContext'}");

    /** A native class that sends events through the emitter that the Dart side gives it. */
    public static class Fx implements BeanFactory.EventReceiver {
        /**
         * Public so that instance_member_set can assign an emitter instance created from the Dart
         * side.
         */
        public BeanFactory.EventEmitter ee;

        /**
         * Blocks until the stub's result arrives and returns its msg. When the stub answers with
         * status "failed", the call returns null.
         */
        public Object ask(String q) {
            return ((EventEmitterImpl) ee).sendEventSyncWithResult("ask", q);
        }

        /**
         * Sends a plain Point, which is copied as JSON, and this, which is registered and sent by
         * reference.
         */
        public void ping() {
            ((EventEmitterImpl) ee).sendEvent("ping", new Point(1, 2), this);
        }

        /**
         * One parameter per decoding case, joined into one string so one assertion covers all of
         * them. TimeUnit ordinal 3 gives SECONDS, and the string "LIGHT" matches Shade's static
         * field.
         */
        public static String take(TimeUnit byEnum, TimeUnit byOrdinal, Shade shade, byte[] bytes, long big, float f,
                                  int[] ints, List<Integer> list, HashMap<String, Object> map, org.json.JSONObject json, Context ctx) {
            return byEnum + " " + byOrdinal + " " + (shade == Shade.LIGHT) + " " + Arrays.toString(bytes) + " " + big + " " + f
                    + " " + Arrays.toString(ints) + " " + list + " " + map + " " + json + " " + (ctx == RuntimeEnvironment.getApplication());
        }

        /**
         * One value per encoding case. 9007199254740993L is above 2^53, and like the map's long 2L
         * it comes back as a string.
         */
        public static Object[] give() {
            return new Object[]{7, true, 2.5, 9007199254740993L, TimeUnit.SECONDS, new String[]{"a"}, Arrays.asList("l"),
                    Collections.singleton("s"), Collections.singletonMap("k", 2L), ByteBuffer.wrap(new byte[]{1, 2, 3}),
                    Shade.DARK, new Point(3, 4), new int[]{5, 6}, new byte[]{7}};
        }

        public static String size(Bitmap b) {
            return b.getWidth() + "x" + b.getHeight();
        }
    }

    /** Enum-like: its values are its own public static fields. */
    public static final class Shade {
        public static final Shade DARK = new Shade(), LIGHT = new Shade();

        private Shade() {
        }
    }

    DartSide dart;
    /**
     * replyTo, when set, replaces the instance id the stub answers to; replyStatus is the status
     * the stub reports.
     */
    String replyTo, replyStatus = "success";

    @Before
    public void attach() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new BdFileUploadPlugin());
        dart = engine.getDartExecutor().getDartSide();
        // The Dart app answers each event that waits for a result through instance_event_result.
        dart.onMethod(CH, "onEvent", a -> {
            JSONObject d = JSON.parseObject((String) ((Map<?, ?>) a).get("data"));
            if (d.getBooleanValue("waitResult")) {
                JSONObject ret = new JSONObject().fluentPut("status", replyStatus).fluentPut("msg", "re:" + d.getJSONArray("args").get(0));
                // The result names FX as its service and, unless replyTo is set, the instance that
                // emitted the event.
                ok(p("instance_event_result", FX, replyTo != null ? replyTo : d.getString("_instanceId"), null, ret)
                        .fluentPut("_traceId", d.getString("_traceId")));
            }
            return null;
        });
    }

    /**
     * name fills both methodName and memberName, so one helper builds invokes as well as member
     * gets and sets.
     */
    static JSONObject p(String callType, String service, String id, String name, Object... args) {
        return new JSONObject().fluentPut("callType", callType).fluentPut("serviceName", service).fluentPut("_instanceId", id)
                .fluentPut("methodName", name).fluentPut("memberName", name).fluentPut("args", Arrays.asList(args));
    }

    static JSONObject inst(String id) {
        return new JSONObject().fluentPut("_type", "instance").fluentPut("_instanceId", id);
    }

    List<?> raw(String params) {
        return dart.invoke(CH, "callApi", Collections.singletonMap("params", params));
    }

    /**
     * Every call must get exactly one reply, the JSON envelope.
     */
    JSONObject send(JSONObject params) {
        List<?> reply = raw(params.toJSONString());
        assertEquals(1, reply.size());
        return JSON.parseObject((String) reply.get(0));
    }

    Object ok(JSONObject params) {
        JSONObject ret = send(params);
        assertEquals(ret.toJSONString(), "success", ret.getString("status"));
        return ret.get("msg");
    }

    String fail(JSONObject params) {
        JSONObject ret = send(params);
        assertEquals("failed", ret.getString("status"));
        return ret.getString("msg");
    }

    /**
     * The onEvent calls the Dart side has received so far, in order.
     */
    List<Object> events() {
        return dart.calls(CH, "onEvent");
    }

    /** A 3x2 PNG file, named as the Dart side names an image: {"uri": path}. */
    static JSONObject image() throws Exception {
        File f = File.createTempFile("img", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new JSONObject().fluentPut("uri", f.getPath());
    }

    @Test
    public void b1_setTrackCustomHeaderGoesToAnalyticsAndAnswersNull() {
        // The headers map reaches the AppLog tag, and the call answers null.
        assertEquals(Collections.singletonList(null),
                raw("{\"methodName\":\"setTrackCustomHeader\",\"args\":[{\"appId\":\"42\",\"headers\":{\"tenant\":\"t1\",\"n\":7}}]}"));
        List<ShadowLog.LogItem> appLog = ShadowLog.getLogsForTag("AppLog");
        assertEquals(1, appLog.size());
        assertTrue(appLog.get(0).msg, appLog.get(0).msg.startsWith("setHeaderInfo {tenant=t1, n=7}"));

        // Without an appId nothing more reaches AppLog, and an error is logged under the plug-in's
        // tag.
        assertEquals(Collections.singletonList(null),
                raw("{\"methodName\":\"setTrackCustomHeader\",\"args\":[{\"headers\":{\"a\":\"b\"}}]}"));
        assertEquals(1, ShadowLog.getLogsForTag("AppLog").size());
        assertEquals("AppId is null or empty", ShadowLog.getLogsForTag("BdFileUploadPlugin").get(0).msg);
    }

    @Test
    public void b2_reflectiveCallsAnswerReturnEnvelopes() {
        // var_get answers with an instance envelope, not a plain value.
        Object ctx = ok(p("var_get", "x", null, "ApplicationContext"));
        assertEquals("instance", ((JSONObject) ctx).getString("_type"));
        assertEquals(inst("b2V"), ok(p(NEW, VIEW, "b2V", null, APP_CONTEXT)));
        // The context handed over as a variable is the one var_get answered.
        assertEquals(ctx, ok(p(INVOKE, VIEW, "b2V", "getContext")));
        ok(p(INVOKE, VIEW, "b2V", "setContentDescription", "hello"));
        assertEquals("hello", ok(p(INVOKE, VIEW, "b2V", "getContentDescription")));

        ok(p(NEW, POINT, "b2P", null, 1, 2));
        // Setting a field answers null; the get that follows reads the new value.
        assertNull(ok(p(SET, POINT, "b2P", "x", 7)));
        assertEquals(7, ok(p(GET, POINT, "b2P", "x")));
        // plain_api_call and var_get reach static methods and fields by class name.
        assertEquals("ff", ok(p("plain_api_call", "java.lang.Integer", null, "toHexString", 255)));
        assertEquals(Integer.MAX_VALUE, ok(p("var_get", "java.lang.Integer", null, "MAX_VALUE")));

        assertNull(ok(p("destroy_instance", POINT, "b2P", null)));
        // A destroyed id is remembered as destroyed, which gives a different message from an
        // unknown id.
        assertEquals("error:Instance with ID b2P has been destroyed.", fail(p(GET, POINT, "b2P", "x")));
        assertEquals("error:invalid class name:com.example.Nothing", fail(p(NEW, "com.example.Nothing", "b2N", null)));
    }

    @Test
    public void b3_eventsReachDartAndResultsComeBack() {
        // An interface created with a list of method names becomes a proxy that emits those
        // methods as events.
        ok(p(NEW, "android.view.View$OnClickListener", "b3L", null, Collections.singletonList("onClick")));
        ok(p(NEW, VIEW, "b3V", null, APP_CONTEXT));
        ok(p(INVOKE, VIEW, "b3V", "setOnClickListener", inst("b3L")));
        ok(p(INVOKE, VIEW, "b3V", "performClick"));
        // The click event names the listener's id and the method, and passes the view by
        // reference.
        Map<?, ?> event = (Map<?, ?>) events().get(0);
        assertEquals("emitEvent", event.get("event"));
        JSONObject data = JSON.parseObject((String) event.get("data"));
        assertEquals("instance_event_emit", data.getString("callType"));
        assertEquals("onClick", data.getString("serviceName"));
        assertEquals("b3L", data.getString("_instanceId"));
        assertEquals(inst("b3V"), data.getJSONArray("args").get(0));

        ok(p(NEW, BeanFactory.EventEmitter.class.getName(), "b3E", null, Collections.singletonList("ask")));
        ok(p(NEW, FX, "b3X", null));
        ok(p(SET, FX, "b3X", "ee", inst("b3E")));
        assertEquals("re:why", ok(p(INVOKE, FX, "b3X", "ask", "why")));
        // Two events arrive in total: the click and the ask.
        assertEquals(2, events().size());
    }

    @Test
    public void b4_otherMethodsAreNotImplementedAndLoggingFollowsItsLevel() {
        // An unknown method on the channel answers null.
        assertNull(dart.invoke(CH, "getPlatformVersion", null));
        fail(p(NEW, "com.example.Nothing", "b4N", null));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VolcApiEngine");
        assertTrue(logs.stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("invalid class name:com.example.Nothing")));
        // Only messages at WARN and above are logged.
        assertTrue(logs.stream().noneMatch(l -> l.type < Log.WARN));
    }

    @Test
    public void argumentsDecodeToTheParameterTypes() {
        // The values are in take's parameter order; the context variable is appended last.
        Object[] args = JSON.parseArray("[{'_type':'enum','_enumName':'java.util.concurrent.TimeUnit','_name':'SECONDS'}, 3, 'LIGHT',"
                + "{'_type':'base64','_value':'AQID'}, '9007199254740993', 1.5, [4, 5], [6, 7], {'a': 1}, {'b': 2}]").toArray();
        List<Object> all = new java.util.ArrayList<>(Arrays.asList(args));
        all.add(APP_CONTEXT);
        assertEquals("SECONDS SECONDS true [1, 2, 3] 9007199254740993 1.5 [4, 5] [6, 7] {a=1} {\"b\":2} true",
                ok(p("plain_api_call", FX, null, "take", all.toArray())));
        // A type-variable parameter takes its bound's class, so the argument is kept.
        assertEquals(Collections.singletonList("x"), ok(p("plain_api_call", "java.util.Collections", null, "singletonList", "x")));
        // An enum given by an out-of-range ordinal fails with this message.
        assertEquals("error:invalid enum value: 9 or null", fail(p("plain_api_call", "java.util.concurrent.TimeUnit", null, "valueOf",
                JSON.parseObject("{'_type':'enum','_enumName':'java.util.concurrent.TimeUnit','_value':9}"))));
    }

    @Test
    public void resultsEncodeByKind() {
        JSONArray r = (JSONArray) ok(p("plain_api_call", FX, null, "give"));
        // TimeUnit.SECONDS encodes as ordinal 3, sets as lists, and the ByteBuffer as a base64
        // envelope. Shade.DARK comes back as the class name string.
        assertEquals("[7,true,2.5,\"9007199254740993\",3,[\"a\"],[\"l\"],[\"s\"],{\"k\":\"2\"},{\"_type\":\"base64\",\"_value\":\"AQID\"},\""
                + Shade.class.getName() + "\"]", JSON.toJSONString(r.subList(0, 11)));
        // The Point is registered under a generated id, which a later GET uses to read x.
        String pointId = r.getJSONObject(11).getString("_instanceId");
        assertEquals(inst(pointId), r.get(11));
        assertEquals(3, ok(p(GET, POINT, pointId, "x")));
        // int[] becomes a JSON array, while byte[] becomes a base64 envelope.
        assertEquals("[[5,6],{\"_type\":\"base64\",\"_value\":\"Bw==\"}]", JSON.toJSONString(r.subList(12, 14)));

        // Events copy plain objects as JSON and send registered ones by reference.
        ok(p(NEW, BeanFactory.EventEmitter.class.getName(), "encE", null, Collections.singletonList("ping")));
        ok(p(NEW, FX, "encX", null));
        ok(p(SET, FX, "encX", "ee", inst("encE")));
        ok(p(INVOKE, FX, "encX", "ping"));
        JSONArray args = JSON.parseObject((String) ((Map<?, ?>) events().get(0)).get("data")).getJSONArray("args");
        JSONObject copy = args.getJSONObject(0);
        assertEquals(Arrays.asList(1, 2, "instance"), Arrays.asList(copy.get("x"), copy.get("y"), copy.get("_type")));
        assertEquals(inst("encX"), args.get(1));
    }

    @Test
    public void destroyCascadesByInstanceType() {
        ok(p(NEW, VIEW, "cA", null, APP_CONTEXT));
        // cA is the default type and cB "manual". cP and cM are passed to cA, and cQ to cB.
        // Destroying cA removes cP, even though cM replaced it as the tag, and spares cM, whose
        // "Manual" type is matched regardless of case. Destroying the manual cB spares cQ.
        ok(p(NEW, VIEW, "cB", null, APP_CONTEXT).fluentPut("_instanceType", "manual"));
        ok(p(NEW, POINT, "cP", null, 1, 1));
        ok(p(NEW, POINT, "cM", null, 2, 2).fluentPut("_instanceType", "Manual"));
        ok(p(NEW, POINT, "cQ", null, 3, 3));
        ok(p(INVOKE, VIEW, "cA", "setTag", inst("cP")));
        ok(p(INVOKE, VIEW, "cA", "setTag", inst("cM")));
        ok(p(INVOKE, VIEW, "cB", "setTag", inst("cQ")));
        ok(p("destroy_instance", VIEW, "cA", null));
        ok(p("destroy_instance", VIEW, "cB", null));

        assertEquals("error:Instance with ID cA has been destroyed.", fail(p(INVOKE, VIEW, "cA", "getTag")));
        // An instance removed by cascade is forgotten entirely, so its message differs from the
        // one for cA.
        assertEquals("error:can't find instance cP", fail(p(GET, POINT, "cP", "x")));
        assertEquals(2, ok(p(GET, POINT, "cM", "x")));
        assertEquals(3, ok(p(GET, POINT, "cQ", "x")));
    }

    @Test
    public void eventResultsRouteToTheWaitingCall() {
        ok(p(NEW, BeanFactory.EventEmitter.class.getName(), "rE", null, Collections.singletonList("ask")));
        ok(p(NEW, FX, "rX", null));
        ok(p(SET, FX, "rX", "ee", inst("rE")));
        // A result addressed to the receiver instance still reaches the waiting call.
        replyTo = "rX";
        assertEquals("re:via receiver", ok(p(INVOKE, FX, "rX", "ask", "via receiver")));
        replyStatus = "failed";
        // A failed result still gives a success envelope, with msg null.
        assertNull(ok(p(INVOKE, FX, "rX", "ask", "q")));

        ok(p(NEW, POINT, "rP", null, 5, 5));
        // A result for an instance with no waiting call succeeds with null; an unknown id fails.
        assertNull(ok(p("instance_event_result", POINT, "rP", null, "x").fluentPut("_traceId", "t")));
        assertEquals("error:can't find instance rZ", fail(p("instance_event_result", FX, "rZ", null, "x")));
    }

    @Test
    public void interfaceProxiesKeepOneHashAndAnswerPrimitiveZeros() {
        String supplier = "java.util.function.BooleanSupplier";
        // An empty method list gives a proxy that emits no events.
        ok(p(NEW, supplier, "pS", null, Collections.emptyList()));
        // hashCode is stable across calls on the same proxy.
        assertEquals(ok(p(INVOKE, supplier, "pS", "hashCode")), ok(p(INVOKE, supplier, "pS", "hashCode")));
        // A primitive-returning method with no handler answers that type's zero, false.
        assertEquals(false, ok(p(INVOKE, supplier, "pS", "getAsBoolean")));
    }

    @Test
    public void destroyingAReceiverReleasesItsWaitingEvent() throws Exception {
        ok(p(NEW, BeanFactory.EventEmitter.class.getName(), "wE", null, Collections.singletonList("ask")));
        ok(p(NEW, FX, "wX", null));
        ok(p(SET, FX, "wX", "ee", inst("wE")));
        // The Dart side answers this event by destroying the receiver, not with a result.
        dart.onMethod(CH, "onEvent", a -> ok(p("destroy_instance", FX, "wX", null)));
        Object[] answer = new Object[1];
        // The call runs on its own thread because it blocks until the event is settled; the 10 s
        // join keeps the test from hanging.
        Thread call = new Thread(() -> answer[0] = send(p(INVOKE, FX, "wX", "ask", "q")));
        call.start();
        call.join(10_000);
        assertFalse(call.isAlive());
        assertEquals("success", ((JSONObject) answer[0]).getString("status"));
        // Destroying the receiver releases the waiting call with a success envelope and a null
        // msg.
        assertNull(((JSONObject) answer[0]).get("msg"));
    }

    @Test
    public void bitmapArgumentsAreLoadedBeforeTheCall() throws Exception {
        // The {"uri": path} argument is loaded into a Bitmap before size runs, giving 3x2.
        assertEquals("3x2", ok(p("plain_api_call", FX, null, "size", image())));

        // The asynchronous entry point: the call waits for the bitmap; a variable lookup answers alone.
        MessageConsumer consumer = new MessageConsumer(null);
        BlockingQueue<Spec.Return> answers = new LinkedBlockingQueue<>();
        consumer.handleApiCall(Spec.CallParams.fromMap(p("plain_api_call", FX, null, "size", image())), answers::add);
        assertEquals("3x2", answers.poll(10, TimeUnit.SECONDS).msg);
        // A var_get for a name that resolves to nothing succeeds with msg null.
        consumer.handleApiCall(Spec.CallParams.fromMap(p("var_get", "x", null, "Nothing")), answers::add);
        Spec.Return looked = answers.poll(10, TimeUnit.SECONDS);
        assertEquals("success", looked.status);
        assertNull(looked.msg);
    }
}
