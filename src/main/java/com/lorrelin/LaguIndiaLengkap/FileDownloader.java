/*
 * Downloads one URL per request into a file, side by side on the thread pool. doInBackground
 * decides whether to skip, calls download for the HTTP work and deletes the file on failure or
 * cancellation. Each step is reported as a local broadcast carrying the request's extras:
 * onProgressUpdate turns published values into DOWNLOADING or PROGRESS, and the returned intent
 * gives the outcome.
 */
package com.lorrelin.LaguIndiaLengkap;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH. A download that fails or is cancelled
 * leaves no file at TO_PATH.
 */
public class FileDownloader extends RequestService
{
    public FileDownloader()
    {
        // False: downloads show no foreground notification.
        super(false);
        // Downloads run side by side, and hold up no load or save of a cache file.
        executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    Request newRequest(final Intent intent)
    {
        return new Request(intent) {

            protected Intent doInBackground(Void... none)
            {
                File file = new File(intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.TO_PATH"));
                // Unless OVERWRITE is true, an existing file counts as done: DOWNLOADED is sent
                // with no connection and no DOWNLOADING broadcast.
                if(!intent.getBooleanExtra("com.lorrelin.LaguIndiaLengkap.extra.OVERWRITE", false) && file.exists())
                    return broadcast("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADED");
                // An empty publish marks the start; onProgressUpdate turns it into DOWNLOADING on
                // the main thread.
                publishProgress();
                String error;
                try
                {
                    error = download(file);
                }
                catch(IOException e)
                {
                    error = e.toString();
                }
                // A cancel ends the read loop with error still null, so isCancelled is checked
                // here too. A cancelled task then finishes through onCancelled with CANCELLED, and
                // the intent returned below is not sent.
                if(error == null && !isCancelled())
                    return broadcast("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADED");
                // Removes a partial or refused file; with OVERWRITE set, a failed request also
                // removes the file that was there before.
                file.delete();
                Intent result = broadcast("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.ERROR");
                // The reason from download, an IOException's text, or null when the task was only
                // cancelled.
                result.putExtra("com.lorrelin.LaguIndiaLengkap.extra.ERROR_MESSAGE", error);
                return result;
            }

            /**
             * Gives why the response is refused, or null when it is stored whole in file.
             */
            private String download(File file) throws IOException
            {
                HttpURLConnection connection = (HttpURLConnection)new URL(intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.FROM_URI")).openConnection();
                try
                {
                    String accept = intent.getStringExtra("com.lorrelin.LaguIndiaLengkap.extra.ACCEPT_HEADER");
                    if(accept != null)
                        connection.setRequestProperty("Accept", accept);
                    int code = connection.getResponseCode();
                    // Any status outside 2xx is refused; for example 404 gives "HTTP 404 "
                    // followed by the server's message.
                    if(code < 200 || code > 299)
                        return "HTTP " + code + " " + connection.getResponseMessage();
                    String type = connection.getContentType();
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorrelin.LaguIndiaLengkap.extra.UNACCEPTABLE_MIME_TYPES");
                    // Only the media type before any parameters is compared, lowercased:
                    // "Audio/MPEG; charset=x" matches "audio/mpeg", so list entries must be
                    // lowercase to ever match.
                    if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                        return "Unacceptable content type " + type;
                    // -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
                    long total = connection.getContentLength();
                    long bytes = 0;
                    byte[] buffer = new byte[16384];
                    try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                    {
                        // isCancelled is tested before each read, so a cancel ends the loop at the
                        // next chunk and the streams still close.
                        for(int n; !isCancelled() && (n = in.read(buffer)) >= 0;)
                        {
                            out.write(buffer, 0, n);
                            bytes += n;
                            // Sends the running count after each chunk, such as 16384 and then
                            // 32768 for full buffers.
                            publishProgress(bytes, total);
                        }
                    }
                    return null;
                }
                finally
                {
                    // Runs after an early refusal return as well.
                    connection.disconnect();
                }
            }

            /**
             * No values: the download starts. Else the bytes stored so far and the total.
             */
            protected void onProgressUpdate(Long... values)
            {
                if(values.length == 0)
                {
                    send(broadcast("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.DOWNLOADING"));
                    return;
                }
                Intent progress = broadcast("com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.PROGRESS");
                progress.putExtra("com.lorrelin.LaguIndiaLengkap.extra.PROGRESS_BYTES", values[0].longValue());
                progress.putExtra("com.lorrelin.LaguIndiaLengkap.extra.TOTAL_BYTES", values[1].longValue());
                send(progress);
            }
        };
    }

    String cancelledAction()
    {
        return "com.lorrelin.LaguIndiaLengkap.FileDownloader.broadcast.CANCELLED";
    }
}
