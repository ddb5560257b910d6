/*
 * Loads a writer's detail data through ApiService and publishes it as LiveData: two paged lists
 * (books owned by the writer and similar writers), the writer's favorite state, and the results of
 * adding and removing the favorite. setContext builds apiService and setWriter supplies writer,
 * and every request uses both, so both must run before any fetch. Each paged list keeps its last
 * PaginationResult, a pending flag and a LiveData. A fetch asks for the page after the stored one,
 * and its completion handler puts the earlier items in front of the new page. Every request runs
 * on the io scheduler, delivers on the main thread and stays in compositeDisposable until
 * onCleared.
 */
package com.solvimex.cwdb.ui.details;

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
import com.solvimex.cwdb.entity.favorite.IsFavorite;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterSetWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class WriterDetailViewModel extends ViewModel {
    /**
     * Holds every request started here, so onCleared can dispose them together and no callback
     * touches this object after the screen is gone.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private ApiService apiService;
    /**
     * Used by the callbacks for toasts and resource strings, and by setContext to build
     * apiService.
     */
    private Context context;

    private Writer writer;

    /**
     * Last page received, whose data holds every owned book loaded so far. It is null until the
     * first successful response, which is what makes the first request ask for page 1.
     */
    private PaginationResult<Book> ownedBooksPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetchingOwnedBooks;
    private MutableLiveData<List<Book>> ownedBooksLiveData = new MutableLiveData<>();

    /**
     * Same role as ownedBooksPaginationResult, for the similar writers list.
     */
    private PaginationResult<Writer> similarWritersPaginationResult;
    // True while a page request is pending, so that a second append does not ask for the same page.
    private boolean fetchingSimilarWriters;
    private MutableLiveData<List<Writer>> similarWritersLiveData = new MutableLiveData<>();

    private MutableLiveData<Boolean> isFavoriteLiveData = new MutableLiveData<>();
    /**
     * doFavoriteLiveData and undoFavoriteLiveData carry the favorite flag reported after each add
     * or remove request.
     */
    private MutableLiveData<Boolean> doFavoriteLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> undoFavoriteLiveData = new MutableLiveData<>();

    public WriterDetailViewModel() {
        super();
    }

    public void setContext(Context context) {
        this.context = context;
        apiService = RetrofitClient.getInstance(context).create(ApiService.class);
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Starts both paged lists at once; the two requests are independent and may finish in either
     * order. The favorite state is not fetched here; fetchIsFavorite is a separate call.
     */
    public void fetchInitialData() {
        fetchOwnedBooks();
        fetchSimilarWriters();
    }

    public MutableLiveData<List<Book>> getOwnedBooksLiveData() {
        return this.ownedBooksLiveData;
    }

    public void fetchOwnedBooks() {
        Log.d("===>", "fetchOwnedBooks");

        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // Page numbers sent to the server start at 1: with no stored result this stays 0 and the
        // request asks for page 1, and after page 2 has arrived it asks for page 3.
        int pageNumber = 0;
        if (this.ownedBooksPaginationResult != null)
            pageNumber = this.ownedBooksPaginationResult.getCurrentPage();
        // Set before subscribing and cleared in both the success and error callbacks, so
        // appendNextPageOfOwnedBooks ignores calls until this request ends.
        fetchingOwnedBooks = true;
        compositeDisposable.add(apiService.fetchOwnedBooksOfWriter(writer.getWid(), language, pageNumber + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<BookSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<BookSetWrapper> bookSetWrapperResponseWrapper) throws Exception {
                        fetchOwnedBooksCompletionHandler(bookSetWrapperResponseWrapper);
                    }
                }, throwable -> {
                    // Clearing the flag on error lets a later scroll retry the same page, because
                    // the stored page number was not advanced.
                    fetchingOwnedBooks = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchOwnedBooksCompletionHandler(ResponseWrapper<BookSetWrapper> bookSetResultWrapper) {
        // Cleared for any result code, so a reply with a non-success code also ends the pending
        // state; in that case the stored result and the LiveData stay unchanged.
        fetchingOwnedBooks = false;
        int code = bookSetResultWrapper.getCode();
        if (code == ResultCode.SUCCESS_CODE) {
            PaginationResult<Book> bookPaginationResult = bookSetResultWrapper.getData().getBooks();
            if (ownedBooksPaginationResult != null) {
                // Earlier pages go in front of the new page, so the published list is the whole
                // list in page order: 10 stored books plus a page of 10 gives 20, with the new
                // ones last. The list inside the response object is changed in place and then
                // becomes the stored result.
                bookPaginationResult.getData().addAll(0, ownedBooksPaginationResult.getData());
            }
            ownedBooksPaginationResult = bookPaginationResult;
            // Publishes the accumulated list, not only the new page, so an observer can replace
            // its whole list.
            ownedBooksLiveData.setValue(bookPaginationResult.getData());
        }
    }

    public void appendNextPageOfOwnedBooks() {
        // The next page is still pending
        if (fetchingOwnedBooks) {
            return;
        }
        // Reads the stored result, so this relies on a first page having arrived through
        // fetchInitialData or fetchOwnedBooks.
        int currentPageIndex = ownedBooksPaginationResult.getCurrentPage();
        int lastPageIndex = ownedBooksPaginationResult.getLastPage();
        // With current page 2 and last page 3, page 3 is fetched. With 3 and 3, the user is told
        // nothing is left, and the total count is appended to the message.
        if (currentPageIndex < lastPageIndex) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchOwnedBooks();
        } else {
            String message = context.getResources().getString(R.string.no_more_data_to_load) + ownedBooksPaginationResult.getTotal();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public MutableLiveData<List<Writer>> getSimilarWritersLiveData() {
        return this.similarWritersLiveData;
    }

    public void fetchSimilarWriters() {
        Log.d("===>", "fetchSimilarWriters");

        String language = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        int pageNumber = 0;
        if (this.similarWritersPaginationResult != null)
            pageNumber = this.similarWritersPaginationResult.getCurrentPage();
        fetchingSimilarWriters = true;
        compositeDisposable.add(apiService.fetchSimilarWritersOfWriter(writer.getWid(), language, pageNumber + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<WriterSetWrapper>>() {
                    @Override
                    public void accept(ResponseWrapper<WriterSetWrapper> writerSetWrapperResponseWrapper) throws Exception {
                        fetchSimilarWritersCompletionHandler(writerSetWrapperResponseWrapper);
                    }
                }, throwable -> {
                    fetchingSimilarWriters = false;
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchSimilarWritersCompletionHandler(ResponseWrapper<WriterSetWrapper> writerSetResultWrapper) {
        // Cleared for any result code, as in the owned books handler.
        fetchingSimilarWriters = false;
        int code = writerSetResultWrapper.getCode();
        if (code == ResultCode.SUCCESS_CODE) {
            PaginationResult<Writer> writerPaginationResult = writerSetResultWrapper.getData().getWriters();
            // Only the new page is shuffled, before the earlier pages are put in front. Writers
            // already shown keep their places, and each new page appears in random order within
            // itself.
            Collections.shuffle(writerPaginationResult.getData());
            if (similarWritersPaginationResult != null) {
                writerPaginationResult.getData().addAll(0, similarWritersPaginationResult.getData());
            }
            similarWritersPaginationResult = writerPaginationResult;
            similarWritersLiveData.setValue(writerPaginationResult.getData());
        }
    }

    public void appendNextPageOfSimilarWriters() {
        // The next page is still pending
        if (fetchingSimilarWriters) {
            return;
        }
        // Same paging rule as appendNextPageOfOwnedBooks, with the same reliance on a stored first
        // page.
        int currentPageIndex = similarWritersPaginationResult.getCurrentPage();
        int lastPageIndex = similarWritersPaginationResult.getLastPage();
        if (currentPageIndex < lastPageIndex) {
            Toast.makeText(context, context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchSimilarWriters();
        } else {
            String message = context.getResources().getString(R.string.no_more_data_to_load) + similarWritersPaginationResult.getTotal();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public MutableLiveData<Boolean> getIsFavoriteLiveData() {
        return isFavoriteLiveData;
    }

    /**
     * Asks the server whether the writer is a favorite; a failure shows a toast and leaves
     * isFavoriteLiveData unchanged.
     */
    public void fetchIsFavorite() {
        Log.d("===>", "isFavoriteWriter");
        compositeDisposable.add(apiService.isFavoriteWriter(writer.getWid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<IsFavorite>>() {
                    @Override
                    public void accept(ResponseWrapper<IsFavorite> isFavoriteResultWrapper) throws Exception {
                        fetchIsFavoriteCompletionHandler(isFavoriteResultWrapper);
                    }
                }, throwable -> {
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchIsFavoriteCompletionHandler(ResponseWrapper<IsFavorite> isFavoriteResultWrapper) {
        int code = isFavoriteResultWrapper.getCode();
        // Only a success code publishes; for any other code observers receive nothing.
        if (code == ResultCode.SUCCESS_CODE) {
            Boolean isFavorite = isFavoriteResultWrapper.getData().isFavorite();
            isFavoriteLiveData.setValue(isFavorite);
        }
    }

    public MutableLiveData<Boolean> getDoFavoriteLiveData() {
        return doFavoriteLiveData;
    }

    public void doFavorite() {
        Log.d("===>", "doFavoriteWriter");
        // Drops the previous result, so that the observer added for this tap does not get it at
        // once.
        doFavoriteLiveData.setValue(null);
        compositeDisposable.add(apiService.doFavoriteWriter(writer.getWid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<IsFavorite>>() {
                    @Override
                    public void accept(ResponseWrapper<IsFavorite> isFavoriteResultWrapper) throws Exception {
                        doFavoriteCompletionHandler(isFavoriteResultWrapper);
                    }
                }, throwable -> {
                    // Published as a failed result: the screen shows the error and enables the
                    // button again.
                    doFavoriteLiveData.setValue(false);
                }));
    }

    private void doFavoriteCompletionHandler(ResponseWrapper<IsFavorite> isFavoriteResultWrapper) {
        int code = isFavoriteResultWrapper.getCode();
        // Only a success code publishes the server's flag; for any other code the LiveData keeps
        // the null set at the start of doFavorite.
        if (code == ResultCode.SUCCESS_CODE) {
            Boolean isFavorite = isFavoriteResultWrapper.getData().isFavorite();
            doFavoriteLiveData.setValue(isFavorite);
        }
    }

    public MutableLiveData<Boolean> getUndoFavoriteLiveData() {
        return undoFavoriteLiveData;
    }

    /**
     * Mirrors doFavorite. The flag sent to undoFavoriteLiveData is whatever the server returns
     * (true when the request fails), not a forced false.
     */
    public void undoFavorite() {
        Log.d("===>", "undoFavorite");
        // Drops the previous result, so that the observer added for this tap does not get it at
        // once.
        undoFavoriteLiveData.setValue(null);
        compositeDisposable.add(apiService.undoFavoriteWriter(writer.getWid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWrapper<IsFavorite>>() {
                    @Override
                    public void accept(ResponseWrapper<IsFavorite> isFavoriteResultWrapper) throws Exception {
                        undoFavoriteCompletionHandler(isFavoriteResultWrapper);
                    }
                }, throwable -> {
                    // Published as a failed result: the screen shows the error and enables the
                    // button again.
                    undoFavoriteLiveData.setValue(true);
                }));
    }

    private void undoFavoriteCompletionHandler(ResponseWrapper<IsFavorite> isFavoriteResultWrapper) {
        int code = isFavoriteResultWrapper.getCode();
        // As in doFavoriteCompletionHandler, a non-success code leaves the null set at the start
        // of undoFavorite.
        if (code == ResultCode.SUCCESS_CODE) {
            Boolean isFavorite = isFavoriteResultWrapper.getData().isFavorite();
            undoFavoriteLiveData.setValue(isFavorite);
        }
    }

    @Override
    protected void onCleared() {
        // clear disposes every pending request and leaves the container usable. Without it, a late
        // response would still run the handlers and show toasts with the stored context.
        compositeDisposable.clear();
    }
}
