// Stand-in for DSBridge for Android's DWebView (wendu.dsbridge, X5 flavour), which no registry
// here serves: the native half of DSBridge's protocol. Objects registered per namespace are
// reached by the page's dsbridge.js through the JavaScript interface "_dsbridge".
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.tencent.smtt.sdk.WebView;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class DWebView extends WebView {
    private static final String TAG = "dsBridge";
    private final Map<String, Object> namespaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) namespace = "";
        if (object != null) namespaces.put(namespace, object);
    }

    private void init() {
        // Only the _dsbridge interface is added; DSBridge also registers its own _dsb namespace
        // (hasNativeMethod, dsinit, returnValue and others), which this stub does not.
        super.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String methodName, String argStr) {
                return DWebView.this.call(methodName, argStr);
            }
        }, "_dsbridge");
    }

    /** "namespace.method" (split at the last dot), args {"data":…,"_dscbstub":"dscbN"}. */
    private String call(String name, String argStr) {
        int dot = name.lastIndexOf('.');
        Object target = namespaces.get(dot < 0 ? "" : name.substring(0, dot));
        String methodName = name.substring(dot + 1);
        try {
            if (target == null) throw new NoSuchMethodException("no namespace for " + name);
            JSONObject args = new JSONObject(argStr);
            Object data = args.opt("data");
            if (data == JSONObject.NULL) data = null;
            String stub = args.optString("_dscbstub", null);
            Method async = find(target, methodName, Object.class, CompletionHandler.class);
            if (async != null) {
                async.invoke(target, data, (CompletionHandler<Object>) value -> reply(stub, value));
                return "{\"code\":-1}";
            }
            Method sync = find(target, methodName, Object.class);
            if (sync == null) throw new NoSuchMethodException(name);
            return new JSONObject().put("code", 0).put("data", sync.invoke(target, data)).toString();
        } catch (Exception e) {
            Log.e(TAG, "call " + name + " failed", e);
            return "{\"code\":-1}";
        }
    }

    private static Method find(Object target, String name, Class<?>... params) {
        try {
            Method m = target.getClass().getMethod(name, params);
            return m.isAnnotationPresent(JavascriptInterface.class) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Hands an async result to the page's callback dscbN, then deletes the callback. */
    private void reply(String stub, Object value) {
        if (stub == null) return;
        String script;
        try {
            // The JSON goes into the script as is, whereas DSBridge URL-encodes it, decodes it in
            // the page and wraps the call in try/catch; CameraConsole.reply parses this plain
            // form.
            script = stub + "(" + new JSONObject().put("data", value) + ".data);delete window." + stub + ";";
        } catch (Exception e) {
            Log.e(TAG, "reply to " + stub + " failed", e);
            return;
        }
        Runnable r = () -> evaluateJavascript(script, null);
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else mainHandler.post(r);
    }
}
