package co.garlador.garlador;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Posts debug data (a submitted message or an error report, with the SDK's traces) to the backend.
 */
class DebugUploader implements Callback {
    private final ShareClient client;

    DebugUploader(ShareClient client) {
        this.client = client;
    }

    void upload(Map<String, Object> data) {
        // Asynchronous: the outcome arrives in onFailure or onResponse on OkHttp's threads.
        client.httpClient.newCall(client.post("/debug", data)).enqueue(this);
    }

    /**
     * Only warns: reporting this failure as an error would upload again.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Debugger.warnFormatted("Failed to upload debug data: %s", e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A non-2xx answer is only logged in debug, and nothing is retried.
        if (!response.isSuccessful()) {
            Debugger.logIfDebug("Failed to upload debug data, got %d", response.code());
        }
        // The body is never read, and closing it on every path releases the connection.
        response.close();
    }
}
