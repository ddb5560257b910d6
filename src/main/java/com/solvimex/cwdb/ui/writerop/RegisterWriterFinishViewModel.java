/*
 * Finishes writer registration in two chained requests: an avatar image upload, then the
 * add-writer call. uploadImage sends the file as multipart, and its success handler stores the
 * returned URL as myWriter's avatar before calling registerWriter. registerWriter sends the uid,
 * the app language code and every Writer field, and on success it replaces myWriter with the
 * server's copy and publishes it through registeredWriterLiveData. setContext and setMyWriter must
 * run first, one progress dialog is shared by both steps, and onCleared disposes any pending
 * request.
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
import com.solvimex.cwdb.entity.file.ImageUploadResult;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterWrapper;
import com.solvimex.cwdb.global.LanguageManager;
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

public class RegisterWriterFinishViewModel extends ViewModel {
    private Context context;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ApiService apiService;
    private ProgressDialog progress;

    private Writer myWriter;

    public RegisterWriterFinishViewModel() {

    }

    /**
     * Creates the API client and a loading dialog the user cannot dismiss; uploadImage and
     * registerWriter both use them.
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

    public void uploadImage(Uri imageUri) {
        //create a file object using file path
        File file = new File(imageUri.getPath());

        // Parsing any Media type file
        RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), file);
        // The image is sent under the form field "file", with its own filename and a wildcard
        // media type.
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        progress.show();

        Log.d("===>", "uploadImage");

        // The request runs on the IO scheduler and its results arrive on the main thread for UI
        // work; it is kept in compositeDisposable.
        compositeDisposable.add(apiService.uploadImage(fileToUpload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ResponseWrapper<ImageUploadResult>>() {

                    @Override
                    public void onNext(@NonNull ResponseWrapper<ImageUploadResult> imageUploadResultResponseWrapper) {
                        uploadImageCompletionHandler(imageUploadResultResponseWrapper);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e("onError", e.toString());

                        // the dialog is not cancelable, so it has to be closed here
                        progress.cancel();
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                })
        );
    }

    /**
     * The dialog closes before branching; only SUCCESS_CODE continues to registration, and any
     * code other than the two handled only closes the dialog.
     */
    private void uploadImageCompletionHandler(ResponseWrapper<ImageUploadResult> imageUploadResultResponseWrapper) {
        progress.cancel();

        switch (imageUploadResultResponseWrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                String newAvatarUrl = imageUploadResultResponseWrapper.getData().getImageUrl();

                // registerWriter reads getAvatarUrl, so this must be set before it runs.
                myWriter.setAvatarUrl(newAvatarUrl);

                registerWriter();

                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Receives the registered writer once, on success, and RegisterWriterFinishFragment observes
     * it.
     */
    private MutableLiveData<Writer> registeredWriterLiveData = new MutableLiveData<>();

    public MutableLiveData<Writer> getRegisteredWriterLiveData() {
        return registeredWriterLiveData;
    }

    /**
     * Public, so it can also be called without an upload, and it then sends whatever avatar URL
     * myWriter already holds.
     */
    public void registerWriter() {
        progress.show();

        // The uid identifies the account that owns the new writer, and the language code comes
        // from LanguageManager.
        int uid = TokenManager.getInstance(context).getUid();

        String appLanguage = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();

        // The video and thumbnail URLs are sent as myWriter holds them; the basic-info step never
        // sets them.
        compositeDisposable.add(apiService.addWriter(uid, appLanguage, myWriter.getName(),
                myWriter.getTypes(), myWriter.getAffiliation(), myWriter.getPosition(),
                myWriter.getSummary(), myWriter.getAvatarUrl(),
                myWriter.getVideoUrl(), myWriter.getVideoThumbnailUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterWrapper>>() {
                    @Override
                    public void accept(@NonNull ResponseWrapper<WriterWrapper> writerWrapperResponseWrapper) throws Exception {
                        registerWriterCompletionHandler(writerWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // A transport failure closes the dialog and shows the generic error without
                    // emitting a writer.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void registerWriterCompletionHandler(ResponseWrapper<WriterWrapper> writerWrapperResponseWrapper) {
        progress.cancel();

        switch (writerWrapperResponseWrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                // The server's copy replaces the local writer, so the emitted object carries the
                // wid that the fragment stores.
                myWriter = writerWrapperResponseWrapper.getData().getWriter();

                registeredWriterLiveData.setValue(myWriter);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes any request still pending when the ViewModel is destroyed, so its handlers no
        // longer run.
        compositeDisposable.clear();
    }
}
