/*
 * Loads the signed-in user and saves changes to the name and avatar. fetchUser requests the user
 * by the stored uid, caches the result in user, and posts it to fetchUserResultLiveData.
 * startEditing stores the new name, then either uploads the image first, where success stores the
 * returned URL and calls editUser, or calls editUser directly. editUser sends the name, the new or
 * existing avatar URL, and the cached phone and email, then posts the returned user to
 * editUserLiveData. setContext must be called first, and pending requests are disposed in
 * onCleared.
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AccountEditViewModel extends ViewModel {
    private Context context;
    private ProgressDialog progress;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public void setContext(Context context) {
        this.context = context;

        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    // cache user
    private User user;
    /**
     * Returns null until fetchUser succeeds. The fragment and editUser both check for that before
     * using it.
     */
    public User getUser() {
        return user;
    }

    // for fetchUser()
    private MutableLiveData<User> fetchUserResultLiveData = new MutableLiveData<>();
    public MutableLiveData<User> getFetchUserResultLiveData() {
        return fetchUserResultLiveData;
    }
    public void fetchUser() {
        // uid 0 means not signed in
        if (TokenManager.getInstance(context).getUid() == 0)
            return;
        Log.d("===>", "fetchUser");

        // The uid is read again here rather than reusing the value checked above.
        Disposable disposable =
                apiService
                .fetchUser(TokenManager.getInstance(context).getUid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<ResponseWrapper<UserWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<UserWrapper> fetchUserResultWrapperResponseWrapper) throws Exception {
                                fetchUserCompletionHandler(fetchUserResultWrapperResponseWrapper);
                            }
                        }, throwable -> {
                            // No progress dialog is shown for the fetch, so a failure only
                            // produces a toast and user stays unchanged.
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        });

        compositeDisposable.add(disposable);
    }
    private void fetchUserCompletionHandler(ResponseWrapper<UserWrapper> responseWrapper) {
        // Any code other than SUCCESS_CODE is ignored, and nothing is posted.
        switch (responseWrapper.getCode()) {
            case ResultCode.SUCCESS_CODE:
                user = responseWrapper.getData().getUser();
                fetchUserResultLiveData.setValue(user);
                break;
        }
    }

    /**
     * Set by startEditing and read by editUser, possibly after the image upload has finished.
     */
    private String newName;

    /**
     * Null until an upload succeeds, and never reset afterwards. A later edit without a new image
     * sends this URL again instead of the cached avatar URL.
     */
    private String newImageUrl;

    public void startEditing(String newName, Uri newImageUri) {
        this.newName = newName;

        // A null Uri means no new avatar was picked, so the upload step is skipped.
        if (newImageUri != null) {
            uploadImage(newImageUri);
        } else {
            editUser();
        }
    }

    private String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public void uploadImage(Uri newImageUri) {
        // The Uri's path is read as a file and sent as a multipart part named "file", with the
        // file's own name and a wildcard media type.
        File file = new File(newImageUri.getPath());
        RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        progress.show();
        Log.d("===>", "uploadImage");

        // subscribeWith returns the observer itself, which serves as the Disposable added below.
        Disposable disposable =
                apiService
                        .uploadImage(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(
                                new DisposableObserver<ResponseWrapper<ImageUploadResult>>() {
                                    @Override
                                    public void onNext(ResponseWrapper<ImageUploadResult> imageUploadResultResponseWrapper) {
                                        uploadImageCompletionHandler(imageUploadResultResponseWrapper);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed request closes the dialog, is shown and logged.
                                        // editUser is not called, so nothing is saved.
                                        progress.cancel();
                                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                                        Log.e("onError", e.toString());
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });

        compositeDisposable.add(disposable);
    }
    private void uploadImageCompletionHandler(ResponseWrapper<ImageUploadResult> responseWrapper) {
        // The dialog closes here even on success, and editUser shows it again for the second
        // request.
        progress.cancel();

        switch (responseWrapper.getCode()) {
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.SUCCESS_CODE:
                // The uploaded URL is kept in the field so editUser sends it in place of the old
                // avatar.
                newImageUrl = responseWrapper.getData().getImageUrl();
                editUser();
                break;
        }
    }

    // for editUser()
    private MutableLiveData<User> editUserLiveData = new MutableLiveData<>();
    public MutableLiveData<User> getEditUserLiveData() {
        return editUserLiveData;
    }
    public void editUser() {
        // Nothing fetched yet (still loading or failed), so phone and email are unknown.
        if (user == null) {
            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            return;
        }
        progress.show();
        int uid = TokenManager.getInstance(context).getUid();
        Disposable disposable =
                apiService
                        .editUser(
                                uid,
                                newName,
                                newImageUrl == null ? user.getAvatarUrl() : newImageUrl,
                                user.getPhone(),
                                user.getEmail())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<ResponseWrapper<UserWrapper>>() {
                                    @Override
                                    public void accept(ResponseWrapper<UserWrapper> userResultWrapperResponseWrapper) throws Exception {
                                        editUserCompletionHandler(userResultWrapperResponseWrapper);
                                    }
                                }, throwable -> {
                                    progress.cancel();
                                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                                });

        compositeDisposable.add(disposable);
    }
    private void editUserCompletionHandler(ResponseWrapper<UserWrapper> responseWrapper) {
        progress.cancel();

        switch (responseWrapper.getCode()) {
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
            case ResultCode.SUCCESS_CODE:
                // This local variable shadows the field, so the cached user is not replaced by the
                // edited one.
                User user = responseWrapper.getData().getUser();
                editUserLiveData.setValue(user);
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes whatever fetch, upload or edit request is still pending when the ViewModel is
        // cleared.
        compositeDisposable.clear();
    }

}
