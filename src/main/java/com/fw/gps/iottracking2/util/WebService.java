/*
 * Sends one form-encoded POST per call to a server method and hands the text of the reply's string
 * element to the registered listeners. SyncGet and SyncGetReturnByThread both show the optional
 * progress dialog and run request on a new thread. They then pass its result to receive, which
 * dismisses the dialog and either toasts a network error on null or calls each listener with the
 * method name, id and result. The progressDialog field is shared by showProgress and
 * dismissProgress, and both touch it only inside runOnUiThread.
 */
package com.fw.gps.iottracking2.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 调用服务器的 Web Service (openapiv3.asmx): 参数以表单提交, 结果为应答中 string 元素的文本
 */
public class WebService {
    /**
     * Greedy with DOTALL, so group 1 runs from the first string start tag to the last closing tag,
     * across line breaks; a body whose string element holds [1,2] yields [1,2].
     */
    private static final Pattern STRING_ELEMENT = Pattern.compile("<string[^>]*>(.*)</string>", Pattern.DOTALL);
    /**
     * Matches a self-closing string element, which request turns into an empty result rather than
     * a failure.
     */
    private static final Pattern EMPTY_STRING_ELEMENT = Pattern.compile("<string[^>]*/>");

    private final Context context;
    private final int id;
    private final String progressText;
    private final String method;
    private final List<WebServiceListener> listeners = new ArrayList<WebServiceListener>();
    private ProgressDialog progressDialog;

    public interface WebServiceListener {
        void onWebServiceReceive(String method, int id, String result);
    }

    public WebService(Context context, int id, boolean progress, String method) {
        // With progress true the dialog text is the loading string resource; false gives a null
        // text, which makes showProgress do nothing.
        this(context, id, progress ? context.getString(R.string.loading) : null, method);
    }

    public WebService(Context context, int id, String progressText, String method) {
        this.context = context;
        this.id = id;
        this.progressText = progressText;
        this.method = method;
    }

    public void addWebServiceListener(WebServiceListener listener) {
        listeners.add(listener);
    }

    /** 在新线程中请求, 结果回到调用线程的 Looper */
    public void SyncGet(final Map<String, Object> properties) {
        Looper looper = Looper.myLooper();
        // A calling thread without a Looper (myLooper is null) falls back to the main Looper, so
        // listeners then run on the UI thread.
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = request(properties);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(result);
                    }
                });
            }
        }).start();
    }

    /** 在新线程中请求, 结果在该线程中返回 (已准备 Looper) */
    public void SyncGetReturnByThread(final Map<String, Object> properties) {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper so that receive, running on this worker thread, sees a
                // non-null myLooper and can show the error Toast.
                Looper.prepare();
                receive(request(properties));
            }
        }).start();
    }

    private String request(Map<String, Object> properties) {
        try {
            // The URL is the stored server path, a slash and the method name, read from AppData on
            // every request.
            HttpPost post = new HttpPost(AppData.GetInstance(context).getServerPath() + "/" + method);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                // Each value goes through String.valueOf, so a null map value is sent as the text
                // null.
                form.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            String key = AppData.GetInstance(context).getkey2018();
            // An empty stored key adds no Key field; otherwise Key follows the caller's fields.
            if (key.length() > 0) {
                form.add(new BasicNameValuePair("Key", key));
            }
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = Application.getInstance().getHttpClient().execute(post);
            // The body is read before the status check, so the entity is consumed even when a
            // non-200 reply then yields null.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            Matcher matcher = STRING_ELEMENT.matcher(body);
            if (matcher.find()) {
                return unescape(matcher.group(1));
            }
            // A body with no string element at all gives null. A self-closing one gives the empty
            // string, which still reaches the listeners.
            return EMPTY_STRING_ELEMENT.matcher(body).find() ? "" : null;
        } catch (Exception e) {
            // Any failure here ends as null and so as the network-error toast. That includes a
            // numeric entity in unescape that is too long for parseInt or is not a valid code
            // point.
            e.printStackTrace();
            return null;
        }
    }

    private void receive(String result) {
        dismissProgress();
        if (result == null) {
            // A Toast needs a Looper on the current thread. SyncGet always delivers on a Looper
            // thread, and SyncGetReturnByThread prepares one.
            if (Looper.myLooper() != null) {
                Toast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Listeners run in the order they were added, on whichever thread receive runs on.
        for (WebServiceListener listener : listeners) {
            listener.onWebServiceReceive(method, id, result);
        }
    }

    private void showProgress() {
        // No text, or a Context that is not an Activity, means no dialog; dismissProgress likewise
        // skips non-Activity contexts.
        if (progressText == null || !(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(progressText);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    private void dismissProgress() {
        if (!(context instanceof Activity)) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    private static String unescape(String text) {
        // Decodes hex and decimal character references and the five named XML entities; for
        // example &lt;b&gt; &#38; &#x41; becomes <b> & A.
        Matcher matcher = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String c;
            if (entity.startsWith("#x")) {
                // Character.toChars returns a surrogate pair for code points above 0xFFFF, so one
                // reference can become two chars.
                c = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                c = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else {
                c = entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("amp") ? "&"
                        : entity.equals("quot") ? "\"" : "'";
            }
            // quoteReplacement is needed because appendReplacement reads $ and backslash
            // specially; &#36; decodes to $ and would otherwise throw as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
