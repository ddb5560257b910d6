/*
 * Holds the paged, filtered book list for the books screen and fetches it from the API with
 * RxJava. The three reset calls (default, type change, name search) drop pending requests, paging
 * state and the shown list, then request page 1; appendNextPageOfAllBooks requests the following
 * page. Each successful reply is shuffled, placed after the books already loaded, and the merged
 * list is posted to LiveData. setContext must be called before any fetch, since it builds the API
 * service and progress dialog.
 */
package com.solvimex.cwdb.ui.nav;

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
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class NavBooksViewModel extends ViewModel {

    // service usage
    private Context context;
    /**
     * Shown at the start of each fetch and cancelled when its reply or error arrives.
     */
    private ProgressDialog progress;
    private ApiService apiService;
    /**
     * Clearing it disposes pending requests, so a reply for an old type or name never reaches the
     * completion handler.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    // Live Data
    private MutableLiveData<List<Book>> allBooksLiveData;

    // data & parsed data
    private PaginationResult<Book> allBooksPaginationResult;

    // fetch & query data
    private int currType;
    /**
     * The empty string is what the default fetch and a cleared search box send.
     */
    private String currName;
    // true while a page request is pending, so that a second scroll to the end does not send it again
    private boolean fetching;

    /**
     * The LiveData starts with no value, so observers receive nothing until a reset or the first
     * reply.
     */
    public NavBooksViewModel() {
        allBooksLiveData = new MutableLiveData<>();
    }

    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(this.context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(true);
    }

    public MutableLiveData<List<Book>> getAllBooksLiveData() {
        return allBooksLiveData;
    }

    public void fetchDefaultAllBooks() {
        // The search name starts empty. A re-created fragment gets this ViewModel back, so its
        // pages and any pending reply are dropped first.
        compositeDisposable.clear();
        fetching = false;
        allBooksPaginationResult = null;
        allBooksLiveData.setValue(null);
        // With no book types (their request failed), there is no type to fetch.
        if (TypeListManager.bookTypeList.isEmpty()) {
            return;
        }
        // The first type in the list is the default filter, matching the tab that is selected
        // first.
        currType = TypeListManager.bookTypeList.get(0).getBookTypeId();
        currName = "";
        fetchAllBooks(currType, currName);
    }

    public void changeType(int type) {
        // Clearing pagination makes the next fetch request page 1. Null LiveData empties the grid,
        // and the name filter is kept. A reply still pending for the old filter is dropped.
        compositeDisposable.clear();
        fetching = false;
        allBooksPaginationResult = null;
        allBooksLiveData.setValue(null);
        currType = type;
        fetchAllBooks(currType, currName);
    }

    /**
     * Same reset as changeType, but keeps the current type and replaces the name.
     */
    public void searchName(String name){
        compositeDisposable.clear();
        fetching = false;
        allBooksPaginationResult = null;
        allBooksLiveData.setValue(null);
        currName = name;
        fetchAllBooks(currType, currName);
    }

    public void fetchAllBooks(int type, String name) {
        progress.show();
        Log.d("===>", "fetchAllBooks");
        String lang = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Page numbers come from the last reply: with nothing loaded the page is 0 and page 1 is
        // requested; after a reply with current page 2, page 3 is requested.
        int page = allBooksPaginationResult != null ? allBooksPaginationResult.getCurrentPage() : 0;
        fetching = true;
        // fetching is set before subscribing, so a scroll to the end during this request is
        // ignored by appendNextPageOfAllBooks.
        compositeDisposable.add(
                apiService.fetchAllBooks(lang, type, name, page + 1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ResponseWrapper<BookSetWrapper>>() {
                            @Override
                            public void accept(ResponseWrapper<BookSetWrapper> responseWrapper) throws Exception {
                                fetchAllBooksCompletionHandler(responseWrapper);
                            }
                        }, throwable -> {
                            // Clearing fetching allows a retry on the next scroll; paging state is
                            // unchanged, so the retry asks for the same page.
                            fetching = false;
                            progress.cancel();
                            Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                        })
        );
    }

    private void fetchAllBooksCompletionHandler(ResponseWrapper<BookSetWrapper> responseWrapper) {
        fetching = false;
        progress.cancel();
        // A reply with any other code changes nothing, so the next scroll to the end requests the
        // same page again.
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {  // success
            PaginationResult<Book> allBooksPaginationResultRaw = responseWrapper.getData().getBooks();
            // Only the new page is shuffled; earlier pages are put in front in their shown order,
            // so items already on screen keep their places. With 20 books loaded and a page of 20,
            // the list becomes the old 20 followed by the new 20 in random order.
            Collections.shuffle(allBooksPaginationResultRaw.getData());
            if (allBooksPaginationResult != null) {
                allBooksPaginationResultRaw.getData().addAll(0, allBooksPaginationResult.getData());
            }
            // The stored result keeps the current and last page of the newest reply but holds the
            // full merged list.
            allBooksPaginationResult = allBooksPaginationResultRaw;
            allBooksLiveData.setValue(allBooksPaginationResult.getData());
        }
    }

    public void appendNextPageOfAllBooks() {
        // nothing loaded yet (first page still loading or failed), or the next page still loading
        if (allBooksPaginationResult == null || fetching) {
            return;
        }
        // With current page 2 and last page 5 the next page is fetched; at page 5 of 5 only the
        // total is shown.
        if (allBooksPaginationResult.getCurrentPage() < allBooksPaginationResult.getLastPage()) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchAllBooks(currType, currName);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.no_more_data_to_load) + allBooksPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposes any pending request when the ViewModel is discarded, so no reply arrives
        // afterwards.
        compositeDisposable.clear();
    }
}
