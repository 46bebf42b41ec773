/*
 * Sends one prepared share request on a worker thread and handles the outcome. A non-successful
 * status below 500 discards the share. A status of 500 or above, or an IOException, schedules a
 * retry when a retry scheduler exists. A success parses the body into a ShareResponse and, if
 * parsing gives one, passes it to the owner and reports this single share as submitted. The
 * response is closed in every case.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Request;
import okhttp3.Response;

class ShareUploadTask implements Runnable {
    final ShareClient owner;
    final long startTime;
    final Request request;
    final Share share;

    ShareUploadTask(ShareClient owner, long startTime, Request request, Share share) {
        this.owner = owner;
        this.startTime = startTime;
        this.request = request;
        this.share = share;
    }

    public void run() {
        Debugger.startMediumPriorityAction("http");
        Response response = null;
        try {
            // Records how long the task waited, measured from the start time its creator passed
            // in.
            Debugger.recordQueueWait(startTime);
            response = owner.httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                int status = response.code();
                Debugger.logIfDebug("Failed to upload share, got %d", status);

                // Any non-2xx code below 500 lands here, including 1xx and 3xx codes, so the share
                // is dropped without a retry.
                if (status < 500) {
                    // Client error, the share is dropped
                    owner.discardShare(share);
                } else {
                    // Server error, try again later
                    if (owner.retryScheduler != null) {
                        owner.retryScheduler.scheduleRetry();
                    }
                }
            } else {
                ShareResponse shareResponse = null;

                try {
                    String responseBody = response.body().string();
                    // A JsonParseException is only logged. A null result then skips both the
                    // response handling and the submitted report, so the share is neither retried
                    // nor reported.
                    shareResponse = owner.jsonDecoder.fromJson(responseBody, ShareResponse.class);
                } catch (JsonParseException e) {
                    Debugger.logErrorThrowable(e);
                }

                if (shareResponse != null) {
                    owner.handleShareResponse(shareResponse);

                    owner.onSharesSubmitted(Collections.singletonList(share));
                }
            }
        } catch (IOException e) {
            Debugger.logErrorThrowable(e);
            Debugger.warnFormatted("Failed to submit share: %s", e.getMessage());
            // Network failures are retried the same way as server errors.
            if (owner.retryScheduler != null) {
                owner.retryScheduler.scheduleRetry();
            }
        } finally {
            Utils.closeQuietly(response);
            Debugger.finishAction();
        }
    }
}
