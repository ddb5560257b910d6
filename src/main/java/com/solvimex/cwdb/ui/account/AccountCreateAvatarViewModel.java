/*
 * Uploads an avatar image and then saves its URL as the user's avatar, in two chained requests.
 * uploadImage sends the file as multipart data. On success, the returned image URL is written into
 * the stored user, and editUser sends that user's name, avatar, phone and email. The edited user
 * from the server is published through editUserLiveData. setContext and setUser must be called
 * first: both requests need the API service and progress dialog, and the upload handler reads the
 * user.
 */
package com.solvimex.cwdb.ui.account;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.file.ImageUploadResult;
import com.solvimex.cwdb.entity.user.User;
import com.solvimex.cwdb.entity.user.UserWrapper;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AccountCreateAvatarViewModel extends ViewModel {
    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable;
    private ProgressDialog progress;

    private User user;
    private MutableLiveData<User> editUserLiveData;

    public AccountCreateAvatarViewModel() {
        compositeDisposable = new CompositeDisposable();
        editUserLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setUser(User user) {
        this.user = user;
    }

    private String getMimeType(Uri uri) {
        String mimetype;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimetype = context.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimetype;
    }

    public void uploadImage(Uri uri) {
        // The URI's path is taken as a file path, so the URI must name a readable file; it is sent
        // as form field "file" with its own name and a wildcard media type.
        File oldFile = new File(uri.getPath());
        RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), oldFile);
        MultipartBody.Part image = MultipartBody.Part.createFormData("file", oldFile.getName(), requestBody);

        // Shown before subscribing; closed either in the completion handler or in onError.
        progress.show();
        Log.d("===>", "uploadImage");
        compositeDisposable.add(apiService.uploadImage(image)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ResponseWrapper<ImageUploadResult>>() {
                    @Override
                    public void onNext(ResponseWrapper<ImageUploadResult> imageUploadResultResponseWrapper) {
                        // Every emitted response goes through the completion handler on the main
                        // thread.
                        uploadImageCompletionHandler(imageUploadResultResponseWrapper);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or parsing failure closes the dialog, shows a toast and logs
                        // the error; editUser is not reached.
                        progress.cancel();
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        Log.e("onError", e.toString());
                    }

                    @Override
                    public void onComplete() {

                    }
                })
        );
    }

    /**
     * Closes the first request's dialog; on success editUser shows it again, so loading spans both
     * requests with a short gap between them.
     */
    private void uploadImageCompletionHandler(ResponseWrapper<ImageUploadResult> wrapper) {
        progress.cancel();
        switch (wrapper.getCode()) {
            case ResultCode.SUCCESS_CODE: {
                String imageUrl = wrapper.getData().getImageUrl();
                // The stored user is changed in place before editUser, so the request carries the
                // new URL along with the unchanged name, phone and email.
                user.setAvatarUrl(imageUrl);
                editUser(user.getName(), user.getAvatarUrl(), user.getPhone(), user.getEmail());
                break;
            }
            // Codes other than success or this one close the dialog silently and skip the edit.
            case ResultCode.UNEXPECTED_ERROR_OCCURS: {
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    public MutableLiveData<User> getEditUserLiveData() {
        return editUserLiveData;
    }

    /**
     * Also callable on its own; the uid comes from TokenManager and the four values are sent as
     * given.
     */
    public void editUser(String name, String avatarUrl, String phone, String email) {
        progress.show();
        int uid = TokenManager.getInstance(context).getUid();
        compositeDisposable.add(apiService.editUser(uid, name, avatarUrl, phone, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<UserWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<UserWrapper> wrapper) throws Exception {
                        editUserCompletionHandler(wrapper);
                    }
                }, throwable -> {
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                })
        );
    }

    private void editUserCompletionHandler(ResponseWrapper<UserWrapper> wrapper) {
        progress.cancel();
        // Only a success code updates editUserLiveData; other codes leave its value unchanged.
        switch (wrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                User user = wrapper.getData().getUser();
                editUserLiveData.setValue(user);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes both pending requests when the view model is cleared.
        compositeDisposable.clear();
    }
}
