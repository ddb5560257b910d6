/*
 * Shows the edit menu for the book passed in under the "myBook" argument and lets the user delete
 * it. Three buttons each send that same Book to a separate edit screen. An options-menu delete
 * item asks for confirmation, then sends the delete through EditBookMainViewModel. The fragment
 * watches the view model's Boolean delete result and, once it is true, pops the navigation stack
 * back to navigation_me. onCreate must give the view model its Context before any delete, because
 * setContext builds the service and progress dialog that deleteBook uses.
 */
package com.solvimex.cwdb.ui.bookop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.entity.book.Book;

public class EditBookMainFragment extends Fragment {
    private EditBookMainViewModel editBookMainViewModel;
    /**
     * Book taken from the arguments and never reloaded here, so every edit screen opened from this
     * fragment gets this same object, and deleteBook reads only its bid.
     */
    private Book myBook;

    // Views
    private ImageButton bookBasicInfoImageButton;
    private ImageButton bookProfilePhotoImageButton;
    private ImageButton bookChaptersImageButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inform the fragment that it has an option menu
        setHasOptionsMenu(true);
        // Get parameters from the bundle
        myBook = (Book) getArguments().getSerializable("myBook");
        // A ViewModelProvider scoped to this fragment returns the same view model across
        // configuration changes. setContext therefore runs again on each onCreate and replaces the
        // stored context, service and progress dialog.
        editBookMainViewModel = new ViewModelProvider(this).get(EditBookMainViewModel.class);
        editBookMainViewModel.setContext(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set view
        View rootView = inflater.inflate(R.layout.fragment_edit_book_main, container, false);
        // Set view bookBasicInfoImageButton
        bookBasicInfoImageButton = rootView.findViewById(R.id.edit_book_basic_info_image_button);
        bookBasicInfoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToEditBookBasicInfo();
            }
        });

        // Set view bookProfilePhotoImageButton
        bookProfilePhotoImageButton = rootView.findViewById(R.id.edit_book_profile_photo_image_button);
        bookProfilePhotoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToEditBookProfilePhoto();
            }
        });

        // Set view bookChaptersImageButton
        bookChaptersImageButton = rootView.findViewById(R.id.edit_book_chapters_image_button);
        bookChaptersImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToEditBookChapters();
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.edit_book);

        // Observe view model
        startObserver();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu holding item_delete, the only item onOptionsItemSelected acts on.
        inflater.inflate(R.menu.fragment_edit_book_main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored. Only item_delete is consumed, and returning false for
        // any other item leaves it to other handlers.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.item_delete) {
            showDeleteDialog();
            return true;
        } else {
            return false;
        }
    }

    private void startObserver() {
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed and
        // added again on each onCreateView. LiveData hands its latest value to a newly added
        // observer, so a recreated view also receives an earlier true.
        editBookMainViewModel.getDeleteBookResultLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean deletion) {
                // The view model only ever posts true, so in practice every delivered value leads
                // to navigation.
                if (deletion) {
                    navigateToNavMe();
                }
            }
        });
    }

    private void showDeleteDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.delete);
        dialogBuilder.setMessage(R.string.delete_book_alert);
        // Cancelable, so back or an outside tap closes the dialog without deleting; only the
        // positive button reaches deleteBook.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(
                R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteBook();
                    }
                });

        dialogBuilder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    private void deleteBook() {
        // Only the id is sent. The outcome comes back through the delete result LiveData that
        // startObserver watches.
        editBookMainViewModel.deleteBook(myBook.getBid());
    }

    private void navigateToNavMe() {
        NavController navController = Navigation.findNavController(getView());
        // With inclusive false, every destination above navigation_me is removed and navigation_me
        // stays on top, so back can no longer reach the edit or preview screens of the deleted
        // book.
        navController.popBackStack(R.id.navigation_me, false);
    }

    private void navigateToEditBookBasicInfo() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        // The "myBook" key matches the one this fragment and EditBookProfilePhotoFragment read
        // from their arguments.
        bundle.putSerializable("myBook", myBook);
        navController.navigate(R.id.action_edit_book_main_to_edit_book_basic_info, bundle);
    }

    private void navigateToEditBookProfilePhoto() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myBook", myBook);
        navController.navigate(R.id.action_edit_book_main_to_edit_book_profile_photo, bundle);
    }

    private void navigateToEditBookChapters() {
        NavController navController = Navigation.findNavController(getView());
        Bundle bundle = new Bundle();
        bundle.putSerializable("myBook", myBook);
        navController.navigate(R.id.action_edit_book_main_to_edit_book_chapters_list, bundle);
    }

    @Override
    public void onStart() {
        // Runs on every start, so the action bar is shown and the bottom navigation hidden again
        // after coming back from another screen.
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
