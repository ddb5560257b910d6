/*
 * View model that turns a cropped image into a saved book through two chained requests.
 * uploadImage sends the file as a multipart request. On success, the returned URL becomes the
 * cover of the shared Book, and addBook sends all of the book's fields. A successful add publishes
 * the server's Book on addBookResultLiveData for the fragment to observe. setContext must run
 * before either request, since it builds the API service and the progress dialog, and setMyBook
 * must run before a successful upload reaches addBook.
 */
package com.solvimex.cwdb.ui.bookop;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.book.BookWrapper;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.file.ImageUploadResult;
import com.solvimex.cwdb.global.LanguageManager;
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

public class AddBookProfilePhotoViewModel extends ViewModel {
    /**
     * Created in setContext; null until then.
     */
    private ApiService apiService;

    private Context context;

    /**
     * One non-cancelable dialog is shared by both requests: each shows it before sending and
     * closes it in its result or error path.
     */
    private ProgressDialog progress;

    /**
     * Collects both subscriptions so onCleared can dispose any request still in flight.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set only after a successful add; the fragment observes it to move on.
     */
    private MutableLiveData<Book> addBookResultLiveData = new MutableLiveData<>();

    /**
     * The fragment's Book object; a successful upload sets its cover URL before the add request
     * reads the fields.
     */
    private Book myBook;

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setMyBook(Book book) {
        myBook = book;
    }

    public void uploadImage(Uri imageUri) {
        // Only the path part of the URI is used as a local file path, so the URI must point at a
        // file on disk.
        File imageFile = new File(imageUri.getPath());
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), imageFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);

        progress.show();
        Log.d("===>", "uploadImage");
        // The request runs on the io scheduler and its result arrives on the main thread, so the
        // handlers may touch the dialog and use setValue.
        compositeDisposable.add(this.apiService.uploadImage(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ResponseWrapper<ImageUploadResult>>() {
                    @Override
                    public void onNext(@androidx.annotation.NonNull ResponseWrapper<ImageUploadResult> imageUploadResultResponseWrapper) {
                        uploadImageCompletionHandler(imageUploadResultResponseWrapper);
                    }

                    @Override
                    public void onError(@androidx.annotation.NonNull Throwable e) {
                        // On a failure the dialog is closed and the user is told. Nothing else
                        // changes, so the fragment keeps its imageUri and the user can tap upload
                        // again.
                        progress.cancel();
                        Log.e("onError", e.toString());
                        Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                        // Silent intended.
                    }
                }));
    }

    /**
     * On success stores the uploaded image url as the book cover and adds the book.
     */
    private void uploadImageCompletionHandler(ResponseWrapper<ImageUploadResult> wrapper) {
        // Closed first in every case; on success addBook shows it again for the second request.
        progress.cancel();

        // Result codes other than the two listed close the dialog and do nothing else.
        switch (wrapper.getCode()) {    // Do custom error handling
            case ResultCode.SUCCESS_CODE:
                // For example, if the upload returns the URL "u", the book's cover becomes "u",
                // and addBook then sends "u" as the cover field.
                String imageUrl = wrapper.getData().getImageUrl();
                // update the book image
                myBook.setCoverUrl(imageUrl);
                // Called only after the cover is set, so the add request carries the uploaded
                // image URL.
                addBook();
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Exposed as MutableLiveData, but the fragment only observes it.
     */
    public MutableLiveData<Book> getAddBookResultLiveData() {
        return addBookResultLiveData;
    }

    private void addBook() {
        progress.show();
        // Sent with the request so the book is stored under the app's current language.
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // The fields are passed by position: wid, language code, name, authors, types, year,
        // summary, and cover URL.
        compositeDisposable.add(this.apiService.addBook(myBook.getWid(), languageCode, myBook.getName(), myBook.getAuthors(), myBook.getTypes(), myBook.getYear(), myBook.getSummary(), myBook.getCoverUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<BookWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<BookWrapper> bookWrapperResponseWrapper) throws Exception {
                        addBookCompletionHandler(bookWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // On a network failure the book keeps the new cover URL, but nothing is
                    // published, so the fragment stays on the upload screen.
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void addBookCompletionHandler(ResponseWrapper<BookWrapper> wrapper) {
        progress.cancel();

        // Codes other than the two listed only close the dialog.
        switch (wrapper.getCode()) {    // Do custom error handling
            case ResultCode.SUCCESS_CODE:
                Book book = wrapper.getData().getBook();
                // setValue is used directly because observeOn delivers this handler on the main
                // thread.
                addBookResultLiveData.setValue(book);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposes every pending request so no handler runs after the view model is gone.
        compositeDisposable.clear();
    }
}
