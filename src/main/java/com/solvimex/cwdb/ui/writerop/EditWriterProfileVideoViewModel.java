/*
 * Uploads a local video file and then attaches the uploaded video to the signed-in writer, in two
 * chained requests. uploadVideo sends the file as multipart, and its success handler copies the
 * returned video and thumbnail URLs into myWriter before calling editMyWriterVideo.
 * editMyWriterVideo sends those URLs with the wid from TokenManager, and the writer the server
 * returns is published through editWriterResultLiveData. setContext must run before uploadVideo,
 * because it creates apiService and the shared progress dialog that each request shows and each
 * handler closes. setMyWriter must run before an upload succeeds, and every subscription sits in
 * compositeDisposable until onCleared.
 */
package com.solvimex.cwdb.ui.writerop;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.file.VideoUploadResult;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterWrapper;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.RetrofitClient;
import com.solvimex.cwdb.network.ResultCode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class EditWriterProfileVideoViewModel extends ViewModel {
    private Context context;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ApiService apiService;
    private ProgressDialog progress;

    private Writer myWriter;

    public EditWriterProfileVideoViewModel() {

    }

    /**
     * Builds the API client and a loading dialog the user cannot dismiss from the given context;
     * every request method dereferences both.
     */
    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(this.context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(this.context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setMyWriter(Writer myWriter) {
        this.myWriter = myWriter;
    }

    public void uploadVideo(Uri videoUri) {
        //create a file object using file path
        File file = new File(videoUri.getPath());

        // Parsing any Media type file
        RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), file);
        // The part is sent under the form field "file", with the file's own name as filename and a
        // wildcard media type.
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        // Shown before the request starts; it is closed either in onError or at the top of
        // uploadVideoCompletionHandler.
        progress.show();

        Log.d("===>", "uploadVideo");

        // The request runs on the IO scheduler, and results arrive on the main thread, where the
        // dialog, Toast and LiveData may be touched; the disposable is tracked so onCleared can
        // stop it.
        compositeDisposable.add(apiService.uploadVideo(fileToUpload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ResponseWrapper<VideoUploadResult>>() {

                    @Override
                    public void onNext(@NonNull ResponseWrapper<VideoUploadResult> videoUploadResultResponseWrapper) {
                        uploadVideoCompletionHandler(videoUploadResultResponseWrapper);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e("onError of uploadVideo", e.toString());

                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();

                        progress.cancel();
                    }

                    @Override
                    public void onComplete() {
                    }
                })
        );
    }

    /**
     * Closes the dialog first, then branches on the result code; SUCCESS_CODE chains into the edit
     * request, UNEXPECTED_ERROR_OCCURS shows a toast, and any other code only closes the dialog.
     */
    private void uploadVideoCompletionHandler(ResponseWrapper<VideoUploadResult> videoUploadResultResponseWrapper) {
        progress.cancel();

        switch (videoUploadResultResponseWrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                String newVideoUrl = videoUploadResultResponseWrapper.getData().getVideoUrl();
                String newVideoThumbnailUrl = videoUploadResultResponseWrapper.getData().getVideoThumbnailUrl();

                myWriter.setVideoUrl(newVideoUrl);
                myWriter.setVideoThumbnailUrl(newVideoThumbnailUrl);

                // editMyWriterVideo reads both URLs back from myWriter, so the two setters above
                // must run first.
                editMyWriterVideo();

                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Set only when the edit request returns SUCCESS_CODE; it holds the writer as the server sent
     * it back.
     */
    private MutableLiveData<Writer> editWriterResultLiveData = new MutableLiveData<>();

    public MutableLiveData<Writer> getEditWriterResultLiveData() {
        return editWriterResultLiveData;
    }

    private void editMyWriterVideo() {
        // Reopens the dialog that uploadVideoCompletionHandler just closed, so the loading state
        // spans both requests.
        progress.show();

        // The wid stored in TokenManager picks which writer record the server edits.
        int wid = TokenManager.getInstance(context).getWid();

        compositeDisposable.add(apiService.editWriterVideo(wid, myWriter.getVideoUrl(),
                myWriter.getVideoThumbnailUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterWrapper> writerWrapperResponseWrapper) throws Exception {
                        editMyWriterCompletionHandler(writerWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // A transport failure closes the dialog and shows the generic error; nothing
                    // is posted to the LiveData.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void editMyWriterCompletionHandler(ResponseWrapper<WriterWrapper> writerWrapperResponseWrapper) {
        progress.cancel();

        // Any code other than these two only closes the dialog.
        if (writerWrapperResponseWrapper.getCode() == ResultCode.UNEXPECTED_ERROR_OCCURS) {
            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
        } else if (writerWrapperResponseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            Writer writer = writerWrapperResponseWrapper.getData().getWriter();
            // setValue must run on the main thread, and observeOn(mainThread) above guarantees
            // that.
            editWriterResultLiveData.setValue(writer);
        }
    }

    @Override
    protected void onCleared() {
        // Disposes the pending requests when the ViewModel is destroyed, so their callbacks no
        // longer run.
        compositeDisposable.clear();
    }
}
