package support;

import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.Request;
import com.zalrelor.uac.android.api.auth.OAuth2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps what an SDK call reported, one line each: "done ...", "error N" or "cancel". */
public class Outcomes implements OAuth2.OnAuthListener, Request.OnResponseListener {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    public volatile Object result;

    @Override
    public void onDone(Object result) {
        this.result = result;
        lines.add(result instanceof Bundle ? "done" : "done " + result);
    }

    @Override
    public void onResponse(Object obj) {
        onDone(obj);
    }

    @Override
    public void onError(ErrInfo error) {
        lines.add("error " + error.getError());
    }

    @Override
    public void onCancel() {
        lines.add("cancel");
    }

    /** Waits for the next outcome and takes it. */
    public String next() {
        Wait.until(() -> !lines.isEmpty());
        return lines.remove(0);
    }

    public Bundle bundle() {
        return (Bundle) result;
    }
}
