/*
 * Sends one HTTP request through HttpURLConnection and turns the outcome into a Response. execute
 * resolves a possible redirect URL, then calls setMethod, setHeaders and setBody in that order,
 * because the method and headers must be set before the body opens the output stream and connects;
 * getResponseCode then sends the request. readFromNetwork reads the body into memory
 * (buildStringResponse) or, for successful file-target requests, into a file or a handed-over
 * stream (buildFileResponse). The request's callback is told of the headers and of file download
 * progress. Failures become a Response that carries the exception, and file-target paths are
 * passed to SyncFileEncryption at the end.
 */
package oracle.mobile.cloud.internal.rest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import oracle.mobile.cloud.internal.SyncFileEncryption;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.internal.utils.Constants;

/**
 * <p>
 * A RestClient for interacting with the server.
 *
 */
public final class RestClient {
    /**
     * Simple class name used as the log tag: the package name and its dot are stripped, so
     * oracle.mobile.cloud.internal.rest.RestClient becomes RestClient.
     */
    private final String TAG = RestClient.class.getName().substring(RestClient.class.getPackage().getName().length() + 1);

    /**
     * Set just before the connection opens, and read in execute's finally block to log how long
     * the request took.
     */
    private long connectionStartTime;
    /**
     * Cleared only by buildFileResponse, when it puts the open body stream into the Response;
     * execute then skips closing the stream and disconnecting, and the caller reading that stream
     * must close it. Nothing sets it back to true.
     */
    private boolean closeResponseStream = true;

    /**
     * <p>
     * Constructor
     */
    public RestClient() {
    }
    
    /**
     * <p>
     * Execute a network request and return the response
     * 
     * @param request the request details to be made
     * @return the network response
     */
    public Response execute(Request request) {
        int responseCode = 0;
        HttpURLConnection connection = null;
        Response response = null;
        BufferedInputStream inputStream = null;
        URL url = null;

        // Any Exception in this block, including one thrown by the callbacks, ends in the catch
        // below, so execute reports failures through the returned Response rather than throwing.
        try {
            url = request.getRequestUri().toURL();

            // If the synchronizer worker has recorded a redirect for this URL, that URL is used
            // instead; otherwise the request's own URL is kept.
            URL redirectURL = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getRedirectedUrl(url);
            if(redirectURL!=null){
                url = redirectURL;
            }
            connectionStartTime = System.currentTimeMillis();

            if(Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(TAG, "Client execution " + url.toString());
            }

            connection = (HttpURLConnection)url.openConnection();
            setMethod(connection, request);
            setHeaders(connection, request);
            // For POST, PUT and PATCH this opens the output stream, which connects, and it may
            // block until the callback closes the body stream.
            setBody(connection, request);

            // Sends the request if it has not been sent yet and waits for the status line.
            responseCode = connection.getResponseCode();

            try
            {
                // HttpURLConnection throws IOException here for error statuses such as 404, which
                // sends control to the catch with inputStream still null.
                inputStream = new BufferedInputStream(connection.getInputStream());
            }
            catch(IOException e)
            {
                // The callback still sees the status and headers, and a response with an empty
                // body is built in case no error body can be read below.
                request.getCallback().onHeadersDownloaded(connection.getResponseCode(), connection.getHeaderFields());
                response = new Response(connection.getURL().toString(),connection.getResponseCode(),customResponseHeaderFields(request,connection.getHeaderFields()), new byte[0]);
                if(Logger.isLoaggable(Logger.ERROR)) {
                    Logger.error(TAG, "inputStream exception " + e);
                }
            }

            if (inputStream != null)
            {
                // Headers reach the callback before any body bytes are read.
                request.getCallback().onHeadersDownloaded(responseCode, connection.getHeaderFields());

                // Only successful responses to file-target requests go to a file or a stream.
                // Other successes, and error statuses whose body came through the input stream,
                // are read into memory.
                if(RestClient.isResponseCodeSuccess(request.getMethod(),connection.getResponseCode())){
                    if(request.isFileTarget()){
                        response = buildFileResponse(inputStream, connection, request);
                    }else{
                        response = buildStringResponse(inputStream, connection, request);
                    }
                }
                else
                    response = buildStringResponse(inputStream, connection, request);

            }
            else
            {
                // For error codes, read the error stream into the response body.
                if(!RestClient.isResponseCodeSuccess(request.getMethod(),connection.getResponseCode()) && connection.getErrorStream() != null) {
                    // Reached only when getInputStream failed. The error body replaces the empty
                    // response built in the catch; for a success code, or an error with no body,
                    // that response stays.
                    inputStream = new BufferedInputStream(connection.getErrorStream());
                    response = buildStringResponse(inputStream, connection, request);

                }
            }

        }catch (Exception ex) {
            responseCode = Constants.REQUEST_FAILED;
            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Exception invoking REST method", ex);
            }
            // The URL is still null if toURL failed; the Response then carries a null URI, status
            // REQUEST_FAILED and empty headers.
            response = new Response(url != null ? url.toString() : null,ex);
        } finally {
            // Skipped when the body stream was handed out inside the Response, since closing it
            // here would leave the caller a closed stream.
            if (closeResponseStream)
            {
                if (inputStream!=null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        if(Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error(TAG, "inputStream close exception ", e);
                        }
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Elapsed time is logged on every path, with the URL when it was known.
            long endMs = System.currentTimeMillis();
            if(url!=null){
                if(Logger.isLoaggable(Logger.DEBUG)) {
                    Logger.debug(TAG, "Network request for " + url.toString() + " took " + (endMs-connectionStartTime) + " ms");
                }
            } else if(Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(TAG, "Network request for unkonwn url took " + (endMs-connectionStartTime) + " ms");
            }
        }
        // Runs for every file-target request, whatever happened above: the storage path is passed
        // to encryptFile with null data, and an encryption failure replaces the response with one
        // that carries that exception.
        if (request.isFileTarget())
        {
            try {
                encryptFile(request.getFileStoragePath(), null);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(url != null ? url.toString() : null,e);
            }
        }

        return response;
    }

    /**
     * HttpURLConnection.getHeaderFields() only returns server headers, not client headers like X-Sync-Correlation-Id.
     * If the request carries a correlation id, it is added to the response headers.
     * @param request the request made
     * @param connectionResponseHeaders the headers returned by the connection
     * @return the response headers, including the correlation id if the request has one
     */
    private Map customResponseHeaderFields(Request request, Map connectionResponseHeaders) {
        // Without a correlation id the connection's own map is returned as is; with one, a copy is
        // made, so the connection's map is never changed.
        if ( request.getHeaders().containsKey("X-Sync-Correlation-Id")) {
            Object headerValue = request.getHeaders().get("X-Sync-Correlation-Id");
            Map responseHeaders = new HashMap<>();
            responseHeaders.putAll(connectionResponseHeaders);

            // Values are stored as lists to match getHeaderFields, so a String id "abc" becomes a
            // one-element list [abc].
            if (headerValue instanceof List) {
                responseHeaders.put("X-Sync-Correlation-Id",
                    headerValue);
            } else
            {   List correl = new ArrayList();
                correl.add(request.getHeaders().get("X-Sync-Correlation-Id"));
                responseHeaders.put("X-Sync-Correlation-Id", correl);
            }

            return responseHeaders;
        } else {
            return connectionResponseHeaders;
        }
    }

    private Response buildStringResponse(BufferedInputStream inputStream, HttpURLConnection connection, Request request) throws Exception
    {
        // 1024 is only the initial capacity; the buffer grows to hold the whole body, so a large
        // body is held entirely in memory.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        try {
            // read the whole stream into memory
            readFromNetwork(inputStream, outputStream, request, connection, false);
            // getURL gives the URL the connection ended at, which can differ from the requested
            // one when redirects were followed.
            return new Response(connection.getURL().toString(), connection.getResponseCode(), customResponseHeaderFields(request,connection.getHeaderFields()),
                                outputStream.toByteArray());
        } finally {
            outputStream.close();
        }
    }

    private Response buildFileResponse(BufferedInputStream inputStream, HttpURLConnection connection, Request request) throws Exception
    {
        long contentLength = -1;

        // Header names may differ in case, so each key is compared ignoring case; a later match
        // overwrites an earlier one, and -1 stays when no Content-Length is present.
        Iterator iter = connection.getHeaderFields().keySet().iterator();

        while(iter.hasNext()){
            String header = (String)iter.next();
            if(header!=null && header.compareToIgnoreCase("Content-Length")==0)
            {
                // Only the first value of the header is parsed; a non-numeric value throws
                // NumberFormatException, which execute turns into a failed response.
                contentLength = new Long(connection.getHeaderFields().get(header).get(0));
            }
        }

        // Bodies the request must not cache, or larger than the cache limit, are returned as a
        // live stream. For example, a Content-Length of 5000 with a limit of 1000 goes this way,
        // while a missing length (-1) is written to the file unless noCache is set.
        if (request.getNoCache() || contentLength > request.getMaxFileSizeToCache())
        {
            closeResponseStream = false;
            return new Response(connection.getURL().toString(),connection.getResponseCode(),customResponseHeaderFields(request,connection.getHeaderFields()), inputStream);

        }
        else
        {
            FileOutputStream outputStream = null;
            String filePath = request.getFileStoragePath();
            try {
                // Replaces any file already at the storage path; if the file cannot be opened, the
                // failure is returned as a response instead of being thrown.
                outputStream = new FileOutputStream(filePath);
            }
            catch(FileNotFoundException e){
                if(Logger.isLoaggable(Logger.ERROR)) {
                    Logger.error(TAG,"Exception opening file stream for file: "+filePath+" : "+e);
                }
                return new Response(connection.getURL().toString(), e);
            }

            try {
                readFromNetwork(inputStream, outputStream, request, connection, true);
                outputStream.flush();
                return new Response(connection.getURL().toString(),connection.getResponseCode(),customResponseHeaderFields(request,connection.getHeaderFields()), filePath);
            } finally {
                // Closing the file and the cache-limit check run even if the download stops part
                // way, so the limit is enforced after every write attempt.
                outputStream.close();
                SyncStoreManager.getManager().getSyncFileStore().preventCacheOverLimit();
            }
        }

    }

    private void readFromNetwork(InputStream inputStream, OutputStream outputStream, Request request, HttpURLConnection connection,
                                 boolean publishProgress) throws Exception {

        try {
            // The decoder is chosen from the response's Content-Encoding, or from an
            // Accept-Encoding header on the response, with gzip checked first. GZIPInputStream
            // reads and checks the gzip header while it is constructed, which is where a failure
            // can arise.
            if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")) ||
                    "gzip".equalsIgnoreCase(connection.getHeaderField("Accept-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            } else if ("deflate".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")) ||
                    "deflate".equalsIgnoreCase(connection.getHeaderField("Accept-Encoding"))) {
                inputStream = new InflaterInputStream(inputStream);
            }
        } catch (Exception e) {
            // keep reading the raw stream if it cannot be decoded
        }

        // -1 when the server sent no length; this value is passed unchanged to the progress
        // callback as the expected total.
        int contentLength = connection.getContentLength();
        byte[] data = new byte[1024];
        int count = -1;
        long bytesTransferred = 0;

        // Copies chunks of up to 1024 bytes until the end of the stream; a 2500-byte body read in
        // full chunks gives progress updates of 1024, 2048 and 2500 bytes.
        while ((count = inputStream.read(data)) != -1) {

            bytesTransferred += count;
            outputStream.write(data, 0, count);

            if (publishProgress)
            {
                request.getCallback().onFileDownloadProgressUpdate(bytesTransferred, contentLength);
            }
        }
    }

    private void setMethod(HttpURLConnection connection, Request request) throws IOException {

        // Method codes are 1 GET, 2 POST, 3 PUT, 4 DELETE and 5 PATCH; setBody and
        // isResponseCodeSuccess use the same numbering.
        switch (request.getMethod()) {
            case 1: {
                connection.setRequestMethod("GET");
                break;
            }
            case 2: {
                connection.setRequestMethod("POST");
                break;
            }
            case 3: {
                connection.setRequestMethod("PUT");
                break;
            }
            case 4: {
                connection.setRequestMethod("DELETE");
                break;
            }
            case 5: {
                // HttpURLConnection refuses PATCH, so it goes as a POST that names the method
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                break;
            }
            // The assert only fires when assertions are enabled; otherwise an unknown code leaves
            // the connection's default method, GET.
            default:
                assert(false);
        }
    }

    private void setHeaders(HttpURLConnection connection, Request request) {

        Map headers = request.getHeaders();

        // In MCS mode the Authorization header is written into the request's own map, so it is
        // copied to the connection below with the other headers and stays in the request
        // afterwards.
        prepareMCSHeader(headers);

        // only header names are logged, values may hold credentials
        Logger.debug(TAG, "Client header " + (headers != null ? headers.keySet() : null));

        if (headers != null) {

            Object[] keySet = headers.keySet().toArray();

            // A List value adds one header line per element, a String value replaces any earlier
            // value, and values of any other type are not sent.
            for (int i = 0; i < keySet.length; i++) {

                String header = (String) keySet[i];
                Object headerValue = headers.get(header);

                if (headerValue instanceof List) {
                    Object[] headerValues = ((List) headerValue).toArray();
                    for (int j = 0; j < headerValues.length; j++)
                        connection.addRequestProperty(header, (String) headerValues[j]);
                } else if (headerValue instanceof String) {
                    connection.setRequestProperty(header, (String) headerValue);
                }
            }
            // Compressed responses are requested unless the caller set either encoding header;
            // readFromNetwork then decodes them.
            if (connection.getRequestProperty("Accept-Encoding") == null &&
                connection.getRequestProperty("Content-Encoding") == null) {
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            }
        }
    }

    private void setBody(HttpURLConnection connection, Request request) throws Exception {
        // Only POST, PUT and PATCH (codes 2, 3, 5) send a body; GET and DELETE send none.
        switch (request.getMethod()) {
            case 1:
            case 4: {
                break;
            }
            case 2:
            case 3:
            case 5: {
                connection.setDoOutput(true);

                int bodyLength = request.getBodyLength();

                // A known length is handed to the platform's fixed-length streaming setup before
                // the output stream is opened; an unknown length skips that step.
                if (bodyLength!=Request.UnknownBodyLength)
                {
                    Platform.getInstance().setFixedLengthStreamingMode(connection, bodyLength);
                }

                InputStream body = request.getBody();

                if (body != null)
                {

                    // The request's body stream is copied to the connection and then closed by
                    // writeToNetwork.
                    writeToNetwork(request.getBody(), connection.getOutputStream(), bodyLength);
                }
                else
                {
                    // With no body stream, the callback writes the body itself. execute blocks
                    // until the callback closes this stream; the default callback closes it at
                    // once, which sends an empty body.
                    RestOutputStream restOutput = new RestOutputStream(connection.getOutputStream());

                    request.getCallback().onPopulateBodyStream(restOutput);

                    // wait for the caller to close the output stream
                    restOutput.waitForClose();
                }
                break;
            }
            default: {
                assert(false);
            }
        }
    }

    private void writeToNetwork(InputStream inputStream, OutputStream outputStream, int bodyLength) throws IOException {
        byte[] data;
        // A positive length sizes the buffer to the whole body, so a 300-byte body can go in one
        // read; zero or unknown lengths use 1024-byte chunks. Each chunk is flushed as soon as it
        // is written.
        if(bodyLength<=0) { // unknown or empty length
            data = new byte[1024];
        } else {
            data = new byte[bodyLength];
        }
        int count = -1;

        while ((count = inputStream.read(data)) != -1) {
            // write out the data
            outputStream.write(data, 0, count);
            outputStream.flush();
        }

        // The request's body stream is closed here once the end of the stream is reached.
        inputStream.close();
    }

    /**
     * <p>
     * Check if a response was successful. Only check common success error codes between both network implementations. Some
     * success error codes are run time environment specific.
     * 
     * @param method the request method
     * @param responseCode response code to test
     * @return true if response was successful
     */
    public static boolean isResponseCodeSuccess(int method, int responseCode) {

        // Any code below Constants.MULTIPLE_CHOICES counts as success for every method. Codes at
        // or above it fail, except CREATED in answer to a POST (method 2); for example, a DELETE
        // answered with a code at or above the threshold fails.
        boolean success = true;
        if(responseCode>=Constants.MULTIPLE_CHOICES) {
            success = false;

            // accept 201
            if(method==2 && responseCode == Constants.CREATED) {
                success = true;
            }
        }

        return success;
    }
	
	/**
	 * Delegates to SyncFileEncryption; execute calls it with null data for each file-target
	 * request.
	 */
	public void encryptFile(String path, byte[] data) throws Exception {
		SyncFileEncryption.encryptFile(path, data);
	}

    /**
     * Whenever MCS mode is on, this overwrites any Authorization header the caller set; outside
     * MCS mode the map is left untouched.
     */
    private void prepareMCSHeader(Map headers) {
        if(Platform.getInstance().isInMCSMode()) {
            String oAuthToken = Platform.getInstance().getOAuthToken();
            headers.put("Authorization", oAuthToken);
        }
    }

}
