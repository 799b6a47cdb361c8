/*
 * Sends an application-not-responding report to the backend in three separate network steps, all
 * run through one ReactiveNetworkManager: a POST of the report with its state items, one multipart
 * upload per usable attachment file, and a POST of the state logs. The attachment and log requests
 * put the Anr's crash token into their paths, so they need an Anr that already holds that token.
 * Each step reports its outcome to a caller-supplied Request.Callbacks through an RxJava
 * DisposableObserver. The attachment step also changes the Anr itself: it removes each uploaded
 * entry from the attachment list, deletes its local file and deletes its database row.
 */
package com.instabug.anr.upload;

import com.instabug.anr.model.Anr;
import com.instabug.library.Instabug;
import com.instabug.library.internal.storage.AttachmentsUtility;
import com.instabug.library.internal.storage.cache.AttachmentsDbHelper;
import com.instabug.library.model.Attachment;
import com.instabug.library.model.State;
import com.instabug.library.networkv2.ReactiveNetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.FileToUpload;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.networkv2.request.RequestParameter;
import com.instabug.library.util.InstabugSDKLogger;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnrUploader {
    /**
     * Created once in the constructor and shared by the report, attachment and log steps; each
     * doRequest call returns an Observable that the caller subscribes an observer to.
     */
    private ReactiveNetworkManager networkManager;
    private static AnrUploader instance;

    public AnrUploader() {
        networkManager = new ReactiveNetworkManager();
    }

    /**
     * Lazily creates the shared uploader, and the synchronized lock makes concurrent first calls
     * end up with a single instance; the constructor is still public, so other code can create
     * separate uploaders, each with its own network manager.
     */
    public static synchronized AnrUploader getInstance() {
        if (instance == null) {
            instance = new AnrUploader();
        }
        return instance;
    }

    /**
     * Builds ANR request.
     *
     * @param anr The current ANR.
     * @return The built ANR request.
     * @throws JSONException If couldn't create the request parameters from parsing the ANR.
     */
    public Request buildAnrRequest(Anr anr) throws JSONException {
        // A null app token is sent as an empty IBG-APP-TOKEN header value, so the header is
        // present even when no token is set.
        String appToken = Instabug.getAppToken();
        Request.Builder requestBuilder = new Request.Builder()
                .endpoint("/crashes/anr")
                .method("POST")
                .addHeader(new RequestParameter<>("IBG-APP-TOKEN", appToken != null ? appToken : ""));

        // Each state item becomes its own top-level request parameter named by its key. Items with
        // a null key or value are logged but not sent; for example an item ("os", null) appears in
        // the debug log only.
        if (anr.getState() != null) {
            ArrayList<State.StateItem> states = anr.getState().getStateItems();
            if (states != null && states.size() > 0)
                for (int i = 0; i < states.size(); i++) {
                    InstabugSDKLogger.d("AnrsService", "Anr State Key: " + states.get(i).getKey() + ", Anr State value: " + states.get(i).getValue());
                    if (states.get(i).getKey() != null && states.get(i).getValue() != null)
                        requestBuilder.addParameter(new RequestParameter<>(states.get(i).getKey(), states.get(i).getValue()));
                }
        }

        // Title, thread details and message are added after the state parameters on every request,
        // with no null checks on the Anr's values.
        requestBuilder.addParameter(new RequestParameter<>("title", anr.getTitle()))
                .addParameter(new RequestParameter<>("threads_details", anr.getThreadsDetails()))
                .addParameter(new RequestParameter<>("ANR_message", anr.getMessage()));

        // attachments_count is the size of the whole list when the request is built, so it also
        // counts attachments that the upload step may skip later. For example, three attachments
        // give 3 even if one file is empty.
        if (anr.getAttachments() != null && anr.getAttachments().size() > 0)
            requestBuilder.addParameter(new RequestParameter<>("attachments_count", anr.getAttachments().size()));

        return requestBuilder.build();
    }

    /**
     * Uploads ANR attachments
     *
     * @param anr       The current ANR.
     * @param callbacks The callbacks for detecting success/failure uploading the attachments.
     * @throws JSONException If couldn't create the request parameters from parsing the ANR.
     */
    public void uploadAnrAttachments(Anr anr, final Request.Callbacks<Boolean, Anr> callbacks) throws JSONException {
        // Depends on prepareAttachmentRequests marking each attachment it will upload as SYNCED
        // before any response arrives, because the observer finds entries by that state. If no
        // request was prepared, the merge of an empty list completes at once, and onComplete then
        // checks whether the list is empty.
        InstabugSDKLogger.d("AnrsService", "Uploading Anr attachments");

        // Build attachment requests
        ArrayList<Observable<RequestResponse>> requests = prepareAttachmentRequests(anr);

        // Build observer
        DisposableObserver<RequestResponse> observer = createAttachmentsObserver(anr, callbacks);

        // Upload attachments one at a time
        Observable.merge(
                requests, 1)
                .subscribe(observer);
    }

    /**
     * Ties each upload response back to an attachment in the Anr, so the Anr's attachment list is
     * the shared state between this observer and prepareAttachmentRequests.
     */
    private DisposableObserver<RequestResponse> createAttachmentsObserver(final Anr anr, final Request.Callbacks<Boolean, Anr> callbacks) {
        return new DisposableObserver<RequestResponse>() {
            @Override
            public void onStart() {
                InstabugSDKLogger.d("AnrsService", "uploadingAnrAttachmentRequest started");
            }

            @Override
            public void onNext(RequestResponse requestResponse) {
                InstabugSDKLogger.addVerboseLog("AnrsService", "uploadingAnrAttachmentRequest onNext, Response code: "
                        + requestResponse.getResponseCode() + ", Response body: " + requestResponse.getResponseBody());

                // Merge with concurrency 1 runs uploads in list order, and only the attachments
                // that got a request were marked SYNCED, so the first SYNCED one in
                // getAttachments() is the file this response belongs to; skipped ones stay.
                int index = 0;
                while (anr.getAttachments().get(index).getAttachmentState() != Attachment.AttachmentState.SYNCED) index++;
                // The local file is deleted before the entry leaves the list. The entry is removed
                // even when the delete fails, and then only a warning is logged.
                if (anr.getAttachments().get(index).getLocalPath() != null) {
                    File file = new File(anr.getAttachments().get(index).getLocalPath());
                    boolean isDeleted = file.delete();
                    // Removing the entry moves later entries down one place, so the next
                    // response's search from index zero reaches the next SYNCED attachment.
                    Attachment attachment = anr.getAttachments().remove(index);
                    if (!isDeleted) {
                        InstabugSDKLogger.w("AnrsService", "Attachment: " + attachment + " is not removed");
                    } else {
                        InstabugSDKLogger.d("AnrsService", "Attachment: " + attachment + " is removed");
                    }

                    // An id of -1 sends cleanup to the name-and-ANR-id lookup instead. If the id
                    // is -1 and the name is null, no database row is deleted.
                    if (attachment.getId() != -1) {
                        AttachmentsDbHelper.delete(attachment.getId());
                    } else if (attachment.getName() != null) {
                        AttachmentsDbHelper.delete(attachment.getName(), anr.getId());
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                InstabugSDKLogger.d("AnrsService", "uploadingAnrAttachmentRequest got error: " + e.getMessage());
                // Under RxJava's rules onComplete does not follow onError, so the remaining merged
                // uploads do not run. Attachments already removed stay removed, and the Anr passed
                // to onFailed holds only the rest.
                callbacks.onFailed(anr);
            }

            @Override
            public void onComplete() {
                InstabugSDKLogger.d("AnrsService", "uploadingAnrAttachmentRequest completed");
                // Success is reported only when every attachment was removed; if any were skipped
                // in prepareAttachmentRequests, onFailed is called with the ANR that still holds them.
                if (anr.getAttachments().size() == 0) {
                    callbacks.onSucceeded(true);
                } else {
                    callbacks.onFailed(anr);
                }
            }
        };
    }

    /**
     * Turns attachments into upload observables, one per attachment that decrypts and has an
     * existing, non-empty local file; that attachment is also marked SYNCED here. Any other
     * attachment is logged and left unmarked, so the list can be shorter than the attachment list.
     * For example, three attachments where the second file is empty give two observables, with the
     * first and third marked SYNCED.
     */
    public ArrayList<Observable<RequestResponse>> prepareAttachmentRequests(Anr anr) throws JSONException {
        ArrayList<Observable<RequestResponse>> requests = new ArrayList<>(anr.getAttachments().size());
        Attachment attachment;
        Request attachmentRequest;
        File file;
        Observable<RequestResponse> uploadAnrAttachment;
        for (int i = 0; i < anr.getAttachments().size(); i++) {
            attachment = anr.getAttachments().get(i);
            // Decryption comes first because the multipart request reads the file at the
            // attachment's local path.
            boolean isDecrypted = AttachmentsUtility.decryptAttachmentAndUpdateDb(attachment);
            if (isDecrypted) {
                // The request is built before the file checks, so it is also built for attachments
                // that are then skipped.
                attachmentRequest = buildAttachmentRequest(anr, attachment);
                if (attachment.getLocalPath() != null) {
                    file = new File(attachment.getLocalPath());
                    if (file.exists() && file.length() > 0) {
                        attachment.setAttachmentState(Attachment.AttachmentState.SYNCED);
                        uploadAnrAttachment = networkManager.doRequest(Request.TYPE_MULTIPART, attachmentRequest);
                        requests.add(uploadAnrAttachment);
                    } else {
                        InstabugSDKLogger.w("AnrsService", "Skipping attachment file of type " + attachment.getType() + " because it's either not found or empty file");
                    }
                } else {
                    InstabugSDKLogger.w("AnrsService", "Skipping attachment file of type " + attachment.getType() + " because it's either not found or empty file");
                }
            } else {
                InstabugSDKLogger.w("AnrsService", "Skipping attachment file of type " + attachment.getType() + " because it was not decrypted successfully");
            }
        }
        return requests;
    }

    /**
     * Builds attachment request.
     *
     * @param anr        The current ANR.
     * @param attachment The attachment to be built.
     * @return The built attachment request.
     * @throws JSONException If couldn't create the request parameters from parsing the attachment.
     */
    public Request buildAttachmentRequest(Anr anr, Attachment attachment) throws JSONException {

        // The crash token is put into the path, so a token "abc" gives the endpoint
        // "/crashes/abc/attachments".
        Request.Builder requestBuilder = new Request.Builder()
                .endpoint("/crashes/:crash_token/attachments".replaceAll(":crash_token", anr.getCrashToken()))
                .method("POST")
                .type(Request.TYPE_MULTIPART);

        // file_type metadata is sent only when the type is known. Duration is added only for AUDIO
        // attachments that have one.
        if (attachment.getType() != null)
            requestBuilder.addParameter(new RequestParameter<>("metadata[file_type]", attachment.getType()));

        if (attachment.getType() == Attachment.Type.AUDIO && attachment.getDuration() != null) {
            requestBuilder.addParameter(new RequestParameter<>("metadata[duration]", attachment.getDuration()));
        }
        // The file part uses the same "file" field name for every attachment and is added only
        // when both name and local path are set; without it the request carries metadata alone.
        if (attachment.getName() != null && attachment.getLocalPath() != null)
            requestBuilder.fileToUpload(new FileToUpload("file", // key are fixed for all attachments
                    attachment.getName(), attachment.getLocalPath(), attachment.getFileType()));

        return requestBuilder.build();

    }

    /**
     * Uploads ANR.
     *
     * @param anr       The current ANR.
     * @param callbacks The callbacks for detecting success/failure reporting the ANR.
     * @throws JSONException If couldn't create the request parameters from parsing the ANR.
     */
    public void reportAnr(Anr anr, Request.Callbacks<String, Throwable> callbacks) throws JSONException {
        // Build request
        Request request = buildAnrRequest(anr);
        // Logs the full report request body at debug level before sending.
        InstabugSDKLogger.d("AnrsService", request.getRequestBody());
        // Build observer
        DisposableObserver<RequestResponse> observer = createReportObserver(callbacks, anr);
        // Report Anr
        networkManager.doRequest(Request.TYPE_NORMAL, request)
                .subscribe(observer);
    }

    /**
     * onNext reads the response as a JSON string and passes its "id" field to onSucceeded, so a
     * body of {"id":"42"} gives onSucceeded("42").
     */
    public DisposableObserver<RequestResponse> createReportObserver(final Request.Callbacks<String, Throwable> callbacks, final Anr anr) {
        return new DisposableObserver<RequestResponse>() {
            @Override
            public void onStart() {
                InstabugSDKLogger.d(AnrUploader.this, "Reporting ANR: " + anr.getTitle() + " started.");
            }

            @Override
            public void onNext(RequestResponse requestResponse) {
                InstabugSDKLogger
                        .addVerboseLog("AnrsService", "ReportingAnrRequest onNext, Response code: "
                                + requestResponse.getResponseCode()
                                + "Response body: " + requestResponse.getResponseBody());

                try {
                    // A null body does not reach the parser; it is reported as a JSONException
                    // through onFailed.
                    if (requestResponse.getResponseBody() != null) {
                        JSONObject jsonObject = new JSONObject((String) requestResponse.getResponseBody());
                        callbacks.onSucceeded(jsonObject.getString("id"));
                    } else {
                        callbacks.onFailed(new JSONException("requestResponse.getResponseBody() returned null"));
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON or lacks "id" is logged and reported as a
                    // failure.
                    InstabugSDKLogger.e(AnrUploader.this, "Couldn't parse Anr request response.", e);
                    callbacks.onFailed(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                // On a network failure, all of the ANR's attachments are re-encrypted and their
                // database records updated before the caller is told. This happens even though the
                // report request itself never decrypted them.
                InstabugSDKLogger.e("AnrsService", "ReportingAnrRequest got error: ", e);
                // Reencrypt Attachments
                AttachmentsUtility.encryptAttachmentsAndUpdateDb(anr.getAttachments());
                // Notify that an error occurred
                callbacks.onFailed(e);
            }

            // The outcome is reported only from onNext or onError, so a stream that completes
            // without emitting a response triggers no callback.
            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Uploads ANR logs.
     *
     * @param anr       The current Anr.
     * @param callbacks The callbacks for detecting success/failure uploading the logs.
     */
    public void uploadAnrLogs(Anr anr, final Request.Callbacks<Boolean, Anr> callbacks) {
        // Unlike the report and attachment methods, this method catches the JSONException from
        // building the request itself and reports it through onFailed with the Anr instead of
        // throwing it.
        try {
            Request request = buildStateLogsRequest(anr);
            // Build observer
            DisposableObserver<RequestResponse> observer = createLogsObserver(anr, callbacks);
            // Upload logs
            networkManager.doRequest(Request.TYPE_NORMAL, request)
                    .subscribe(observer);
        } catch (JSONException e) {
            InstabugSDKLogger.d("AnrsService", "uploading ANR logs got Json error: " + e.getMessage());
            callbacks.onFailed(anr);
        }
    }

    private DisposableObserver<RequestResponse> createLogsObserver(final Anr anr, final Request.Callbacks<Boolean, Anr> callbacks) {
        return new DisposableObserver<RequestResponse>() {
            @Override
            public void onStart() {
                InstabugSDKLogger.d("AnrsService", "Uploading ANR logs started");
            }

            @Override
            public void onNext(RequestResponse requestResponse) {
                // Only logs the response. The response code is not checked here, so any request
                // that reaches onComplete is reported as success.
                InstabugSDKLogger
                        .addVerboseLog("AnrsService", "Uploading ANR logs onNext, Response code: "
                                + requestResponse.getResponseCode()
                                + "Response body: " + requestResponse.getResponseBody());
            }

            @Override
            public void onError(Throwable e) {
                InstabugSDKLogger.d("AnrsService", "Uploading ANR logs got error: " + e.getMessage());
                callbacks.onFailed(anr);
            }

            @Override
            public void onComplete() {
                InstabugSDKLogger.d("AnrsService", "Uploading ANR logs completed");
                callbacks.onSucceeded(true);
            }
        };
    }

    /**
     * Builds anr/state_logs request.
     *
     * @param anr The current ANR.
     * @return The built ANR request.
     * @throws JSONException If couldn't create the request parameters from parsing the ANR.
     */
    public Request buildStateLogsRequest(Anr anr) throws JSONException {

        // Build request
        Request.Builder requestBuilder = new Request.Builder()
                .endpoint("/crashes/:crash_token/state_logs".replaceAll(":crash_token", anr.getCrashToken()))
                .method("POST");

        // Each log item becomes a parameter named by its key. Items with a null key are dropped,
        // but a null value is sent as an empty string, unlike state items. For example,
        // ("console_log", null) is sent as console_log="".
        if (anr.getState() != null) {
            ArrayList<State.StateItem> logsItems = anr.getState().getLogsItems();

            if (logsItems != null && logsItems.size() > 0) {
                for (State.StateItem logsItem : logsItems) {
                    if (logsItem.getKey() != null)
                        requestBuilder.addParameter(new RequestParameter<>(logsItem.getKey(), logsItem.getValue() != null ? logsItem.getValue() : ""));
                }
            }
        }
        return requestBuilder.build();
    }
}
