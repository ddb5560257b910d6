/*
 * Loads the paged list of writers for the current type and name, and exposes the list gathered so
 * far through LiveData. Each filter entry point (the default fetch, changeType, searchName)
 * cancels pending requests, drops the stored pages, pushes null and fetches page 1.
 * appendNextPageOfAllWriters asks for the page after the stored current page, and the fetching
 * flag keeps it from overlapping a pending request. Each reply is shuffled and placed after the
 * pages already held. The ProgressDialog built in setContext shows for every request and is
 * cancelled on reply or error.
 */
package com.solvimex.cwdb.ui.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.common.PaginationResult;
import com.solvimex.cwdb.entity.common.ResponseWrapper;
import com.solvimex.cwdb.entity.writer.Writer;
import com.solvimex.cwdb.entity.writer.WriterSetWrapper;
import com.solvimex.cwdb.global.LanguageManager;
import com.solvimex.cwdb.global.TypeListManager;
import com.solvimex.cwdb.network.ApiService;
import com.solvimex.cwdb.network.ResultCode;
import com.solvimex.cwdb.network.RetrofitClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class NavWritersViewModel extends ViewModel {

    private Context context;
    private ApiService apiService;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Built in setContext with the given context. fetchAllWriters shows it, so setContext must run
     * first.
     */
    private ProgressDialog progress;

    /**
     * Holds every writer loaded so far, along with the current page, last page and total of the
     * latest reply.
     */
    private PaginationResult<Writer> allWritersPaginationResult;
    private MutableLiveData<List<Writer>> allWritersLiveData = new MutableLiveData<>();

    /**
     * The default fetch sets this to the empty string, and clearing the search box sends an empty
     * string too.
     */
    private String currName;
    private int currType;
    // true while a page request is pending, so that a second scroll to the end does not send it again
    private boolean fetching;

    /* ****** Initialization ****** */
    public void setContext(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance(context).create(ApiService.class);
        progress = new ProgressDialog(context);
        progress.setMessage(context.getResources().getString(R.string.loading));
        progress.setCancelable(true);
    }

    /* ****** View ****** */
    public MutableLiveData<List<Writer>> getAllWritersLiveData() { return allWritersLiveData; }

    public void fetchDefaultAllWriters() {
        // A re-created fragment gets this ViewModel back, so its pages and any pending reply are
        // dropped and the default list starts again at page 1.
        compositeDisposable.clear();
        fetching = false;
        this.allWritersPaginationResult = null;
        this.allWritersLiveData.setValue(null);
        // With no writer types (their request failed), there is no type to fetch.
        if (TypeListManager.writerTypeList.isEmpty()) {
            return;
        }
        // The default filter is the id of the first writer type, with no name.
        currType = TypeListManager.writerTypeList.get(0).getWriterTypeId();
        currName = "";
        fetchAllWriters(currType, currName);
    }

    public void changeType(int type) {
        // Clearing the result restarts paging at page 1, and pushing null empties the grid before
        // the new page arrives. A reply still pending for the old filter is dropped.
        compositeDisposable.clear();
        fetching = false;
        this.allWritersPaginationResult = null;
        this.allWritersLiveData.setValue(null);
        this.currType = type;
        fetchAllWriters(currType, currName);
    }

    public void searchName(String name) {
        compositeDisposable.clear();
        fetching = false;
        this.allWritersPaginationResult = null;
        this.allWritersLiveData.setValue(null);
        this.currName = name;
        fetchAllWriters(currType, currName);
    }

    public void fetchAllWriters(int type, String name) {
        progress.show();
        Log.d("===>", "fetchAllWriters");
        String langCode = LanguageManager.getInstance().getAppLanguageCodeForAPIUsage();
        // With nothing stored the page stays 0, so page 1 is requested. After page 2 is stored,
        // page 3 is requested.
        int page = 0;
        if (allWritersPaginationResult != null) {
            page = allWritersPaginationResult.getCurrentPage();
        }
        fetching = true;
        compositeDisposable.add(apiService.fetchAllWriters(langCode, type, name, page + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fetchAllWritersCompletionHandler, throwable -> {
                    // Resetting the flag on error lets a later scroll to the bottom try the same
                    // page again.
                    fetching = false;
                    progress.cancel();
                    Toast.makeText(context, R.string.unexpected_error_occurs, Toast.LENGTH_LONG).show();
                }));
    }

    private void fetchAllWritersCompletionHandler(ResponseWrapper<WriterSetWrapper> responseWrapper) {
        fetching = false;
        progress.cancel();
        if (responseWrapper.getCode() == ResultCode.SUCCESS_CODE) {
            PaginationResult<Writer> paginationResult = responseWrapper.getData().getWriters();
            // The shuffle only mixes writers within the new page. Earlier pages keep the order
            // they were shown in.
            Collections.shuffle(paginationResult.getData());
            if (allWritersPaginationResult != null) {
                // Earlier pages are put before the new page in the reply's list, and that reply
                // becomes the stored result with its own page numbers.
                paginationResult.getData().addAll(0, allWritersPaginationResult.getData());
            }
            allWritersPaginationResult = paginationResult;
            allWritersLiveData.setValue(allWritersPaginationResult.getData());
        }
    }

    public void appendNextPageOfAllWriters() {
        // nothing loaded yet (first page still loading or failed), or the next page still loading
        if (allWritersPaginationResult == null || fetching) {
            return;
        }
        // For example, with the current page at 2 and the last at 5, page 3 is fetched. With
        // current equal to last, the toast ends with the total count from the reply.
        if (allWritersPaginationResult.getCurrentPage() < allWritersPaginationResult.getLastPage()) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.load_more_data), Toast.LENGTH_SHORT).show();
            fetchAllWriters(currType, currName);
        } else {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.no_more_data_to_load) + allWritersPaginationResult.getTotal(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCleared() {
        // Disposes any pending page request, so no handler touches the dialog or LiveData after
        // the ViewModel is cleared.
        compositeDisposable.clear();
    }
}
