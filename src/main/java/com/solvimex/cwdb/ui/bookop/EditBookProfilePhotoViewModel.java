/*
 * Uploads a picked image and then saves the returned URL as a book's cover, using two server calls
 * in a row. setContext must run first because it builds the API service and the shared progress
 * dialog. setMyBook must run before uploadImage because the upload's success handler writes into
 * that book. uploadImage sends the file as multipart, and its handler stores the URL on the book
 * and calls editMyBookCover, whose handler publishes the server's book through the LiveData. Both
 * requests are held in one CompositeDisposable that is cleared with the ViewModel.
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
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class EditBookProfilePhotoViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ProgressDialog progress;

    private Book myBook;

    private MutableLiveData<Book> editBookCoverResultLiveData = new MutableLiveData<>();

    /**
     * Builds the Retrofit service and a non-cancelable loading dialog bound to the given context;
     * every request method uses both, so this must be called before any of them.
     */
    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setMyBook(Book book){
        this.myBook = book;
    }

    /**
     * Only the Uri's path is used, so the Uri must map to a file path that can be read directly.
     */
    public void uploadImage(Uri uri){

        File file = new File(uri.getPath());

        // Parsing any Media type file
        RequestBody requestBody = RequestBody.create(MediaType.parse("*/*"), file);
        // The body is sent with a wildcard media type under the form field name "file", keeping
        // the local file name.
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        // The dialog is closed later, either in the completion handler or in onError.
        progress.show();
        Log.d("===>", "uploadImage");
        compositeDisposable.add(apiService.uploadImage(fileToUpload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableObserver<ResponseWrapper<ImageUploadResult>>(){

                @Override
                public void onNext(ResponseWrapper<ImageUploadResult> resp) {
                    uploadImageCompletionHandler(resp);
                }

                @Override
                public void onError(Throwable e) {
                    progress.cancel();
                    Log.e("onError", e.toString());
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }

                // Nothing to do here, since each response is fully handled in onNext.
                @Override
                public void onComplete() {

                }
            })
        );
    }

    /**
     * Only the success code and the unexpected-error code are handled; any other code just closes
     * the dialog with no message and no result. On success the URL is written into myBook before
     * the second request, so the book passed on already carries the new cover.
     */
    private void uploadImageCompletionHandler(ResponseWrapper<ImageUploadResult> response){
        progress.cancel();
        switch(response.getCode()){
            case ResultCode.SUCCESS_CODE:
                //1000: Success
                String imageUrl = response.getData().getImageUrl();
                Log.d("imageUrl===>", imageUrl);
                myBook.setCoverUrl(imageUrl);
                editMyBookCover(myBook);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //1001: Unexpected error occurred, please try again.
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public MutableLiveData<Book> getEditBookCoverResultLiveData(){
        return editBookCoverResultLiveData;
    }

    /**
     * Sends the book id together with the cover URL; bid comes from myBook and the URL from the
     * argument, which in this class is the same object.
     */
    private void editMyBookCover(Book book){
        progress.show();
        int bid = myBook.getBid();
        compositeDisposable.add(apiService.editBookCover(bid, book.getCoverUrl())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> editMyBookCoverCompletionHandler(response), throwable -> {
                progress.cancel();
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
            })
        );
    }

    /**
     * Publishes the book the server returns, not the local copy, so observers see the saved state;
     * setValue is usable because results are observed on the main thread.
     */
    private void editMyBookCoverCompletionHandler(ResponseWrapper<BookWrapper> response){
        progress.cancel();
        switch(response.getCode()){
            case ResultCode.SUCCESS_CODE:
                //1000: Success
                Book b = response.getData().getBook();
                editBookCoverResultLiveData.setValue(b);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS:
                //1001: Unexpected error occurred, please try again.
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Disposes any request still in flight so its handlers do not run after the ViewModel is gone.
     */
    @Override
    protected void onCleared() {
        compositeDisposable.clear();
    }
}
