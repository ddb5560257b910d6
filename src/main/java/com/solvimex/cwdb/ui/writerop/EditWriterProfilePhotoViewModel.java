/*
 * Changes a writer's avatar in two chained requests. First the cropped file is uploaded as
 * multipart data; then the URL the server returns is sent to the endpoint that edits the writer's
 * avatar. setContext and setMyWriter must both be called before uploadImage, since the chain uses
 * the API service, the progress dialog and myWriter. Each request shows the dialog and its handler
 * cancels it. Only a success on the second request posts the updated writer to the LiveData that
 * the fragment observes.
 */
package com.solvimex.cwdb.ui.writerop;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.file.ImageUploadResult;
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

public class EditWriterProfilePhotoViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private MutableLiveData<Writer> editWriterAvatarResultLiveData = new MutableLiveData<>();

    private ProgressDialog progress;

    /**
     * The same Writer instance the fragment passed in. Its avatar URL is changed in place after
     * the upload.
     */
    private Writer myWriter;


    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setMyWriter(Writer myWriter) {
        this.myWriter = myWriter;
    }

    public void uploadImage(Uri uri) {
        // The path part of the URI is used as a local file path, so this works only for URIs that
        // name a file on disk.
        File file = new File(uri.getPath());
        // The wildcard media type sends the file without a specific image type.
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);
        //MultipartBody is object to upload data to server
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        progress.show();

        Log.d("===>", "uploadImage");
        // subscribeWith returns the observer itself, which is a Disposable, so it can be tracked
        // for clearing.
        compositeDisposable.add(apiService.uploadImage(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ResponseWrapper<ImageUploadResult>>() {
                    @Override
                    public void onNext(ResponseWrapper<ImageUploadResult> imageUploadResultResponseWrapper) {
                        uploadImageCompletionHandler(imageUploadResultResponseWrapper);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progress.cancel();
                        Log.e("onError", e.toString());
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                    }

                    // The response is handled in onNext, so nothing is left to do on completion.
                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void uploadImageCompletionHandler(ResponseWrapper<ImageUploadResult> responseWrapper) {
        // The dialog is closed here and shown again by editMyWriterAvatar when the upload
        // succeeds.
        progress.cancel();

        int code = responseWrapper.getCode();
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                String url = responseWrapper.getData().getImageUrl();
                //set url to writer object
                myWriter.setAvatarUrl(url);
                editMyWriterAvatar();
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Writer> getEditWriterAvatarResultLiveData() {
        return editWriterAvatarResultLiveData;
    }

    private void editMyWriterAvatar() {
        progress.show();
        // The writer id comes from TokenManager, not from the Writer object.
        int id = TokenManager.getInstance(context).getWid();
        compositeDisposable.add(apiService.editWriterAvatar(id, myWriter.getAvatarUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterWrapper> responseWrapper) throws Exception {
                        editMyWriterAvatarCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void editMyWriterAvatarCompletionHandler(ResponseWrapper<WriterWrapper> responseWrapper) {
        progress.cancel();

        int code = responseWrapper.getCode();
        switch (code) {
            case ResultCode.SUCCESS_CODE:
                Writer writer = responseWrapper.getData().getWriter();
                // Posting the returned writer is what triggers the fragment to navigate back.
                // Other codes leave the LiveData unchanged.
                editWriterAvatarResultLiveData.setValue(writer);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes both chained requests if they are still pending when the view model is cleared.
        compositeDisposable.clear();
    }
}
