package app.maps.core;

import app.navigation4.OfflineRouteFetcher;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class CancellableCall implements Callable {
    public final CancelToken cancelToken;
    public final RequestWork work;

    public CancellableCall(CancelToken cancelToken, OfflineRouteFetcher work) {
        this.cancelToken = cancelToken;
        this.work = work;
    }

    @Override
    public Object call() throws ServiceException, IOException, InterruptedException, JSONException {
        // Checked before and after the work, so a cancel during work throws InterruptedIOException
        // even if work returned a result.
        cancelToken.throwIfCancelled();
        Object result = work.execute(cancelToken);
        cancelToken.throwIfCancelled();
        return result;
    }
}
