/*
 * Keeps four home-screen rows that page on their own: featured writers, recent events, recent
 * writers and recent books. Each row has a stored pagination result, a LiveData list for observers
 * and a pending flag. A fetch asks the server, in the app language, for the page after the stored
 * one, then hands the response to a completion handler on the main thread. For the writer and book
 * rows the handler shuffles the new page; for every row it prepends the items already loaded,
 * stores the merged result and publishes the list. setContext must run before any fetch, and all
 * request subscriptions are dropped in onCleared.
 */
package com.solvimex.cwdb.ui.nav;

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
import com.solvimex.cwdb.entity.event.Event;
import com.solvimex.cwdb.entity.event.EventSetWrapper;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterSetWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class NavHomeViewModel extends ViewModel {

    /**
     * Gathers every request subscription so that onCleared can dispose of the ones still running.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Stays null until setContext runs, so setContext has to be called before any fetch.
     */
    private ApiService apiService;
    /**
     * Used for the toasts of every row; set together with the API service in setContext.
     */
    private Context context;

    /**
     * The merged result of all pages loaded so far: its data list holds every item, and its
     * current page sets the next request number. Null means nothing has been loaded since creation
     * or since the last empty call.
     */
    private PaginationResult<Writer> featuredWritersPaginationResult;
    /**
     * Gets the merged list on each successful fetch; it has no value before the first one.
     */
    private MutableLiveData<List<Writer>> featuredWritersLiveData;

    private PaginationResult<Event> recentEventsPaginationResult;
    private MutableLiveData<List<Event>> recentEventsLiveData;

    private PaginationResult<Writer> recentWritersPaginationResult;
    private MutableLiveData<List<Writer>> recentWritersLiveData;

    private PaginationResult<Book> recentBooksPaginationResult;
    private MutableLiveData<List<Book>> recentBooksLiveData;

    // true while a row's page request is pending, so that a second scroll to the end does not send
    // it again
    private boolean featuredWritersFetching;
    private boolean recentEventsFetching;
    private boolean recentWritersFetching;
    private boolean recentBooksFetching;

    /**
     * Only the subscription container and the four LiveData objects are created here; the API
     * service and context wait for setContext.
     */
    public NavHomeViewModel() {
        compositeDisposable = new CompositeDisposable();

        featuredWritersLiveData = new MutableLiveData<>();
        recentEventsLiveData = new MutableLiveData<>();
        recentWritersLiveData = new MutableLiveData<>();
        recentBooksLiveData = new MutableLiveData<>();
    }

    /**
     * The API service is built from the RetrofitClient instance for this context, and the same
     * context later shows the toasts.
     */
    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public PaginationResult<Writer> getFeaturedWritersPaginationResult() {
        return featuredWritersPaginationResult;
    }

    /**
     * With the result set to null, the next fetch asks for page 1 and merges nothing older into
     * it. The append method also does nothing until that fetch succeeds. The LiveData keeps its
     * last list until then.
     */
    public void emptyFeaturedWritersPaginationResult() {
        this.featuredWritersPaginationResult = null;
    }

    public MutableLiveData<List<Writer>> getFeaturedWritersLiveData() {
        return featuredWritersLiveData;
    }

    /**
     * The pending flag is not checked here, only in the append method, so a direct call sends a
     * request even while another is pending.
     */
    public void fetchFeaturedWriters() {
        Log.d("===>", "fetchFeaturedWriters");
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // A null result gives 0 and a request for page 1; a stored current page of 2 gives a
        // request for page 3.
        int pageNumber = featuredWritersPaginationResult != null ? featuredWritersPaginationResult.getCurrentPage() : 0;

        // Set before the request goes out, so scroll-end calls are ignored until the handler or
        // the error callback clears it.
        featuredWritersFetching = true;
        // The request runs on an IO thread and its result comes back on the main thread, where
        // LiveData.setValue is allowed.
        compositeDisposable.add(apiService.fetchFeaturedWriters(languageCode, pageNumber + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchFeaturedWritersCompletionHandler, throwable -> {
                    // Clearing the flag lets a later scroll retry, and because the stored result
                    // is unchanged the retry asks for the same page.
                    featuredWritersFetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchFeaturedWritersCompletionHandler(ResponseWrapper<WriterSetWrapper> response) {
        // Cleared before the code check, so a response with a non-success code also frees the row
        // for another try while leaving the stored data as it was.
        featuredWritersFetching = false;
        if (response.getCode() == ResultCode.SUCCESS_CODE) {
            WriterSetWrapper writerSetWrapper = response.getData();
            PaginationResult<Writer> paginationResult = writerSetWrapper.getWriters();

            // Only the new page is shuffled, before the merge, so items already on screen keep
            // their order and positions.
            Collections.shuffle(paginationResult.getData());

            // The old items go in front of the new ones. For example, 10 loaded items plus a new
            // page of 10 give a list of 20 with the old 10 first. Current page, last page and
            // total then come from this latest response.
            if (featuredWritersPaginationResult != null) {
                paginationResult.getData().addAll(0, featuredWritersPaginationResult.getData());
            }

            // The next fetch adds one to the current page of this newly stored object.
            this.featuredWritersPaginationResult = paginationResult;
            // Observers always get the whole merged list, not just the newly fetched page.
            this.featuredWritersLiveData.setValue(paginationResult.getData());
        }
    }

    /**
     * Needs a stored result from an earlier successful fetch. Before that, after emptying, or while
     * a page is pending, it does nothing. A fetch runs only while the current page is below the last
     * page, for example 2 of 3. Otherwise the end message is shown with the total appended.
     */
    public void appendNextPageOfFeaturedWriters() {
        // nothing loaded yet (first page still loading or failed), or the next page still loading
        if (featuredWritersPaginationResult == null || featuredWritersFetching) {
            return;
        }
        if (featuredWritersPaginationResult.getCurrentPage() < featuredWritersPaginationResult.getLastPage()) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchFeaturedWriters();
        } else {
            // The total is joined to the end of the resource text with no separator added.
            Toast.makeText(this.context, this.context.getResources().getString(R.string.no_more_data_to_load) + featuredWritersPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    public PaginationResult<Event> getRecentEventsPaginationResult() {
        return recentEventsPaginationResult;
    }

    /**
     * Same effect as for featured writers: the next fetch asks for page 1 and the append method
     * waits for it to succeed.
     */
    public void emptyRecentEventsPaginationResult() {
        this.recentEventsPaginationResult = null;
    }

    public MutableLiveData<List<Event>> getRecentEventsLiveData() {
        return recentEventsLiveData;
    }

    /**
     * Works like the featured writers fetch: a null result asks for page 1, otherwise the stored
     * current page plus one.
     */
    public void fetchRecentEvents() {
        Log.d("===>", "fetchRecentEvents");
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int pageNumber = recentEventsPaginationResult != null ? recentEventsPaginationResult.getCurrentPage() : 0;

        recentEventsFetching = true;
        compositeDisposable.add(apiService.fetchRecentEvents(languageCode, pageNumber + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchRecentEventsCompletionHandler, throwable -> {
                    // Clears the flag so a retry can ask for the same page again.
                    recentEventsFetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Same merge as the featured writers handler, except that the new page is not shuffled and
     * keeps the order the server sent.
     */
    private void fetchRecentEventsCompletionHandler(ResponseWrapper<EventSetWrapper> response) {
        recentEventsFetching = false;
        if (response.getCode() == ResultCode.SUCCESS_CODE) {
            EventSetWrapper eventSetWrapper = response.getData();
            PaginationResult<Event> paginationResult = eventSetWrapper.getEvents();

            // Earlier events go first, then the new page in server order.
            if (recentEventsPaginationResult != null) {
                paginationResult.getData().addAll(0, recentEventsPaginationResult.getData());
            }

            this.recentEventsPaginationResult = paginationResult;
            this.recentEventsLiveData.setValue(paginationResult.getData());
        }
    }

    /**
     * Same guards as for featured writers: nothing happens before a stored result exists or while
     * a page is pending, and the current page is compared with the last page.
     */
    public void appendNextPageOfRecentEvents() {
        // nothing loaded yet (first page still loading or failed), or the next page still loading
        if (recentEventsPaginationResult == null || recentEventsFetching) {
            return;
        }
        if (recentEventsPaginationResult.getCurrentPage() < recentEventsPaginationResult.getLastPage()) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchRecentEvents();
        } else {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.no_more_data_to_load) + recentEventsPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    public PaginationResult<Writer> getRecentWritersPaginationResult() {
        return recentWritersPaginationResult;
    }

    public void emptyRecentWritersPaginationResult() {
        this.recentWritersPaginationResult = null;
    }

    public MutableLiveData<List<Writer>> getRecentWritersLiveData() {
        return recentWritersLiveData;
    }

    /**
     * Same page rule as the featured writers fetch, against the stored recent writers result.
     */
    public void fetchRecentWriters() {
        Log.d("===>", "fetchRecentWriters");
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int pageNumber = recentWritersPaginationResult != null ? recentWritersPaginationResult.getCurrentPage() : 0;

        recentWritersFetching = true;
        compositeDisposable.add(apiService.fetchRecentWriters(languageCode, pageNumber + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchRecentWritersCompletionHandler, throwable -> {
                    recentWritersFetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    /**
     * Shuffles only the new page, then prepends the writers already loaded, as the featured
     * writers handler does.
     */
    private void fetchRecentWritersCompletionHandler(ResponseWrapper<WriterSetWrapper> response) {
        recentWritersFetching = false;
        if (response.getCode() == ResultCode.SUCCESS_CODE) {
            WriterSetWrapper writerSetWrapper = response.getData();
            PaginationResult<Writer> paginationResult = writerSetWrapper.getWriters();

            Collections.shuffle(paginationResult.getData());

            if (recentWritersPaginationResult != null) {
                paginationResult.getData().addAll(0, recentWritersPaginationResult.getData());
            }

            this.recentWritersPaginationResult = paginationResult;
            this.recentWritersLiveData.setValue(paginationResult.getData());
        }
    }

    /**
     * Fetches only while the current page is below the last page; otherwise shows the end message
     * with the total.
     */
    public void appendNextPageOfRecentWriters() {
        // nothing loaded yet (first page still loading or failed), or the next page still loading
        if (recentWritersPaginationResult == null || recentWritersFetching) {
            return;
        }
        if (recentWritersPaginationResult.getCurrentPage() < recentWritersPaginationResult.getLastPage()) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchRecentWriters();
        } else {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.no_more_data_to_load) + recentWritersPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    public PaginationResult<Book> getRecentBooksPaginationResult() {
        return recentBooksPaginationResult;
    }

    public void emptyRecentBooksPaginationResult() {
        this.recentBooksPaginationResult = null;
    }

    public MutableLiveData<List<Book>> getRecentBooksLiveData() {
        return recentBooksLiveData;
    }

    /**
     * Same page rule as the other rows, against the stored books result.
     */
    public void fetchRecentBooks() {
        Log.d("===>", "fetchRecentBooks");
        String languageCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int pageNumber = recentBooksPaginationResult != null ? recentBooksPaginationResult.getCurrentPage() : 0;

        recentBooksFetching = true;
        compositeDisposable.add(apiService.fetchRecentBooks(languageCode, pageNumber + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchRecentBooksCompletionHandler, throwable -> {
                    recentBooksFetching = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchRecentBooksCompletionHandler(ResponseWrapper<BookSetWrapper> response) {
        recentBooksFetching = false;
        if (response.getCode() == ResultCode.SUCCESS_CODE) {
            BookSetWrapper bookSetWrapper = response.getData();
            PaginationResult<Book> paginationResult = bookSetWrapper.getBooks();

            // Only the newly received books are shuffled, so earlier books keep their place at the
            // front.
            Collections.shuffle(paginationResult.getData());

            if (recentBooksPaginationResult != null) {
                paginationResult.getData().addAll(0, recentBooksPaginationResult.getData());
            }

            this.recentBooksPaginationResult = paginationResult;
            this.recentBooksLiveData.setValue(paginationResult.getData());
        }
    }

    /**
     * Same guards and end-of-data message as the other three rows.
     */
    public void appendNextPageOfRecentBooks() {
        // nothing loaded yet (first page still loading or failed), or the next page still loading
        if (recentBooksPaginationResult == null || recentBooksFetching) {
            return;
        }
        if (recentBooksPaginationResult.getCurrentPage() < recentBooksPaginationResult.getLastPage()) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchRecentBooks();
        } else {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.no_more_data_to_load) + recentBooksPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // clear disposes of pending requests so their handlers do not run after the ViewModel is
        // gone; unlike dispose, it leaves the container usable.
        compositeDisposable.clear();
    }
}
