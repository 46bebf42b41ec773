package co.garlador.garlador;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one media file for a share and deletes the local file afterwards; a failed upload has
 * already moved it into the retry directory.
 */
class MediaUploadTask implements Runnable {

    final ShareClient service;
    final long startTime;
    final Share share;
    final MediaType mediaType;
    final File file;

    MediaUploadTask(ShareClient service, long startTime, Share share, MediaType mediaType, File file) {
        this.service = service;
        this.startTime = startTime;
        this.share = share;
        this.mediaType = mediaType;
        this.file = file;
    }

    public void run() {
        Debugger.startMediumPriorityAction("http");
        Response response = null;
        try {
            Debugger.recordQueueWait(startTime);

            String url = "/gifs" +
                    "?" +
                    "shareId=" + share.getReferralShareId() +
                    "&mediaId=" + share.getMediaId();

            Request request = new Request.Builder()
                    .url(service.baseUrl + url)
                    .post(RequestBody.create(okhttp3.MediaType.parse(mediaType.mimeType), file))
                    .build();

            response = service.httpClient.newCall(request).execute();

            // Responses below 500 that fail are not retried; only server errors and IO failures
            // trigger retryMediaUpload.
            if (!response.isSuccessful()) {
                int status = response.code();

                // Retry only on server errors (5xx)
                if (status >= 500) {
                    Debugger.logIfDebug("Failed to upload media, got %d", status);
                    service.retryMediaUpload(file, share);
                }
            }
        } catch (IOException e) {
            Debugger.logErrorThrowable(e);
            Debugger.warnFormatted("Failed to upload media: %s", e.getMessage());
            service.retryMediaUpload(file, share);
        } finally {
            // retryMediaUpload has moved the file into the retry directory, so what is deleted here
            // is only a file that is not retried.
            if (!file.delete()) {
                Debugger.logIfDebug("Failed to delete upload file: %s", file.getAbsolutePath());
            }

            Utils.closeQuietly(response);
            Debugger.finishAction();
        }
    }
}
