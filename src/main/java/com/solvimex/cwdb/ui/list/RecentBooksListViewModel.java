/*
 * Holds the recent books list, seeds it from a pagination result the screen passes in, and extends
 * it page by page. setContext builds the API service, and setRecentBooksPaginationResult stores
 * the seed and publishes its items. appendNextPageOfRecentBooks calls the private fetchRecentBooks
 * only when no request is pending and the current page is below the last page. The main-thread
 * completion handler prepends the loaded items to the new page and publishes the combined list.
 * The request carries only the language and the page number, not a user id.
 */
package com.solvimex.cwdb.ui.list;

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
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class RecentBooksListViewModel extends ViewModel {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Context context;
    private ApiService apiService;

    /**
     * Starts as the seed passed to setRecentBooksPaginationResult. After that it holds the latest
     * page's metadata with every item loaded so far.
     */
    private PaginationResult<Book> recentBooksPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetching;
    private MutableLiveData<List<Book>> recentBooksLiveData = new MutableLiveData<>();


    public RecentBooksListViewModel(){
    }

    public void setContext(Context context){
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setRecentBooksPaginationResult(PaginationResult<Book> recentBooksPaginationResult){
        this.recentBooksPaginationResult = recentBooksPaginationResult;
        // The seed must be non-null, because its data is read here. setValue publishes
        // synchronously, so this must be called on the main thread.
        this.recentBooksLiveData.setValue(recentBooksPaginationResult.getData());
    }

    public MutableLiveData<List<Book>> getRecentBooksLiveData() {
        return recentBooksLiveData;
    }

    /**
     * This method is private, so it is reached only through appendNextPageOfRecentBooks after that
     * method's checks.
     */
    private void fetchRecentBooks() {
        Log.d("===>", "fetchRecentBooks");
        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Pages are numbered from 1. If the seed is page 1, the next request is for page 2.
        int currentPage = 0;
        if(recentBooksPaginationResult != null) {
            currentPage = recentBooksPaginationResult.getCurrentPage();
        }

        // The flag is set before subscribing, so further scroll-end events are ignored until the
        // response or the error arrives.
        fetching = true;
        compositeDisposable.add(apiService.fetchRecentBooks(language, currentPage + 1)

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<BookSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<BookSetWrapper> responseWrapper) throws Exception {
                        fetchRecentBooksCompletionHandler(responseWrapper);
                    }
                }, throwable -> {
                    // On failure only the flag is cleared, so the next scroll-end retries the same
                    // page.
                    fetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchRecentBooksCompletionHandler(ResponseWrapper<BookSetWrapper> responseWrapper){
        // The flag is cleared whatever the result code. A non-success code keeps the state, so the
        // same page is requested again next time.
        fetching = false;
        if(responseWrapper.getCode() == ResultCode.SUCCESS_CODE){
            PaginationResult<Book> result = responseWrapper.getData().getBooks();
            if(recentBooksPaginationResult != null) {
                // Earlier items are prepended to the new page's list in place. For example, a
                // 20-item seed plus a 20-item page 2 gives 40 items stored under page 2's
                // metadata.
                result.getData().addAll(0, recentBooksPaginationResult.getData());
            }
            recentBooksPaginationResult = result;
            recentBooksLiveData.setValue(result.getData());

        }
    }

    public void appendNextPageOfRecentBooks(){
        // The next page is still pending
        if (fetching) {
            return;
        }
        // Example: with current page 2 of last page 5 a fetch starts, while with 5 of 5 the
        // no-more toast is shown with the total count appended.
        if(recentBooksPaginationResult.getCurrentPage() < recentBooksPaginationResult.getLastPage()){
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchRecentBooks();
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + recentBooksPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposing the pending request here stops its handler from updating the LiveData after
        // the screen is gone.
        compositeDisposable.clear();
    }
}
