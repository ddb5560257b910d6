/*
 * Loads the writer's owned books one page at a time and publishes the growing list through
 * LiveData. setContext must be called first, because it builds the API service and the cancelable
 * loading dialog that fetchMyBooks shows. fetchMyBooks requests the page after the current one on
 * an IO thread. The completion handler runs on the main thread, prepends all earlier items to the
 * new page and keeps that as the pagination state. appendNextPageOfMyBooks allows another fetch
 * only when no request is pending and the current page is below the last page.
 */
package com.solvimex.cwdb.ui.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;
import com.solvimex.cwdb.entity.book.BookSetWrapper;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TokenManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MyBooksListViewModel extends ViewModel {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Context context;
    private ApiService apiService;

    /**
     * Holds the metadata of the latest page, with its data list grown to include all items loaded
     * so far. It stays null until the first successful response.
     */
    private PaginationResult<Book> myBooksPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;
    private MutableLiveData<List<Book>> myBooksLiveData = new MutableLiveData<>();

    private ProgressDialog progress;

    public MyBooksListViewModel(){

    }

    public void setContext(Context context){
        this.context = context;
        // Retrofit creates the ApiService implementation from the client that RetrofitClient
        // returns for this context.
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);

        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        // Because the dialog is cancelable, the user can dismiss it before the request ends. The
        // response is still applied when it arrives.
        progress.setCancelable(true);
    }

    public MutableLiveData<List<Book>> getMyBooksLiveData() {
        return myBooksLiveData;
    }

    public void fetchMyBooks() {
        progress.show();
        Log.d("===>", "fetchMyBooks");
        // The wid stored in TokenManager decides whose owned books the request returns.
        int wid = TokenManager.getInstance(context).getWid();
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Pages are numbered from 1. With no state, currentPage stays 0 and page 1 is requested.
        // After page 2 has loaded, page 3 is requested.
        int currentPage = 0;
        if(myBooksPaginationResult != null) {
            currentPage = myBooksPaginationResult.getCurrentPage();
        }
        // The flag is set before subscribing, so a scroll-end event that arrives while this
        // request is in flight is ignored by appendNextPageOfMyBooks.
        fetching = true;
        compositeDisposable.add(apiService.fetchOwnedBooksOfWriter(wid, language, currentPage + 1)

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<BookSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<BookSetWrapper> responseWrapper) throws Exception {
                        fetchMyBooksCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // On failure the flag is cleared and myBooksPaginationResult stays as it was,
                    // so a later scroll-end asks for the same page again.
                    progress.cancel();
                    fetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchMyBooksCompletionHandler(ResponseWrapper<BookSetWrapper> responseWrapper){
        // The flag and the dialog are cleared whatever the result code. A non-success code leaves
        // the state untouched, so the next fetch repeats the same page number.
        fetching = false;
        progress.cancel();
        if(responseWrapper.getCode() == ResultCode.SUCCESS_CODE){
            PaginationResult<Book> result = responseWrapper.getData().getBooks();

            if(myBooksPaginationResult != null) {
                // The earlier items are prepended to the new page's own list, which is changed in
                // place. For example, with 20 books per page, the list after page 2 holds 40 books
                // under page 2's metadata.
                result.getData().addAll(0, myBooksPaginationResult.getData());
            }
            myBooksPaginationResult = result;
            myBooksLiveData.setValue(result.getData());

        }
    }

    public void appendNextPageOfMyBooks(){
        // Nothing loaded yet (first page still pending or failed), or the next page is still
        // pending
        if (myBooksPaginationResult == null || fetching) {
            return;
        }
        // Example: with current page 2 of last page 3 a fetch starts, while with 3 of 3 the
        // no-more toast is shown with the total count appended.
        if(myBooksPaginationResult.getCurrentPage() < myBooksPaginationResult.getLastPage()){
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchMyBooks();
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + myBooksPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposing pending requests here means no response handler touches the dialog or the
        // LiveData after the owning fragment is gone.
        compositeDisposable.clear();
    }
}
