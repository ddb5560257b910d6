/*
 * Fetches one book by id in the app's current API language and publishes it on a LiveData for
 * EditBookPreviewFragment. setContext and setBid must both run before fetchBook. fetchBook uses
 * the service and progress dialog built in setContext and sends the id stored by setBid. A
 * successful response also caches the book in a field that getBook returns.
 */
package com.solvimex.cwdb.ui.bookop;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.book.BookWrapper;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class EditBookPreviewViewModel extends ViewModel {
    private Context context;
    private ApiService apiService;
    private ProgressDialog progress;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Stays 0 until setBid runs; fetchBook sends whatever value is stored.
     */
    private int bid;
    private Book book;
    private MutableLiveData<Book> myBookResultLiveData = new MutableLiveData<Book>();

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(false);
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public Book getBook() {
        return this.book;
    }

    public MutableLiveData<Book> getMyBookResultLiveData() {
        return myBookResultLiveData;
    }

    public void fetchBook() {
        progress.show();
        Log.d("===>", "fetchBook");
        // The language code is read on every call, so a language change applies to the next fetch.
        String appLanguageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        compositeDisposable.add(
                apiService.fetchBook(bid, appLanguageCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<ResponseWrapper<BookWrapper>>() {
                            @Override
                            public void onNext(ResponseWrapper<BookWrapper> responseWrapper) {
                                fetchBookCompletionHandler(responseWrapper);
                            }

                            @Override
                            public void onError(Throwable e) {
                                progress.cancel();
                                Log.e("onError==>", e.toString());
                                // The exception's toString text is shown directly in the Toast
                                // rather than a string resource.
                                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                            }

                            // Nothing to do here: onNext has already dismissed the dialog through
                            // the completion handler.
                            @Override
                            public void onComplete() {
                            }
                        }));
    }

    private void fetchBookCompletionHandler(ResponseWrapper<BookWrapper> responseWrapper) {
        progress.cancel();
        switch (responseWrapper.getCode()) {
            case ResultCode.SUCCESS_CODE: // Default
                // For SUCCESS_CODE the book is cached in the field and posted to observers, which
                // store it as myBook.
                BookWrapper bookWrapper = responseWrapper.getData();
                book = bookWrapper.getBook();
                myBookResultLiveData.setValue(book);
                break;
            case ResultCode.UNEXPECTED_ERROR_OCCURS: // Unexpected error occurs
                Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // Disposing pending fetches stops onNext and onError from touching the dialog, Toast or
        // LiveData after the view model is cleared.
        compositeDisposable.clear();
    }
}
