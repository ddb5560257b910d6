package com.solvimex.cwdb.ui.writerop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvimex.cwdb.MainActivity;
import com.solvimex.cwdb.R;
import com.solvimex.cwdb.adapter.WriterTypesAdapter;
import com.solvimex.cwdb.global.TypeListManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets the user pick writer types. Input and output are comma-separated type ids, for example
 * "3,7,12". The result is written to the previous back stack entry under "EDIT_TYPES_STRING".
 */
public class SelectWriterTypesFragment extends Fragment {

    private String writerTypesStr;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments
        writerTypesStr = (String) getArguments().getSerializable("types");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_books_types, container, false);

        // Set up action bar
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.select_types);

        // Get views
        RecyclerView recyclerView = rootView.findViewById(R.id.types_recycler_view);
        
        // Adapter
        WriterTypesAdapter adapter = new WriterTypesAdapter(getContext());
        adapter.setAllWriterTypeList(TypeListManager.writerTypeList);

        recyclerView.setAdapter(adapter);

        // Prepare Selected Set
        Set<Integer> selectedTypes = new HashSet<>();

        // The empty check keeps "" from reaching Integer.valueOf. Each part between commas must be
        // a bare integer, because a space after a comma makes parsing throw.
        if(!writerTypesStr.isEmpty()) {
            String[] selectedTypeIdStrArray = writerTypesStr.trim().split(",");
            for(String idStr : selectedTypeIdStrArray){
                int typeId = Integer.valueOf(idStr);
                selectedTypes.add(typeId);
            }
        }
        adapter.setSelectedWriterTypes(selectedTypes);

        // Set up Layout Manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Set up Divider
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Set up Okay Button
        Button okayBtn = rootView.findViewById(R.id.okay_button);
        okayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prepare data
                String resultTypeStr = "";
                // The selection {3, 7} builds "3,7,", and the trailing comma is then cut to give
                // "3,7". The order follows getSelectedWriterTypeList.
                for(int typeId: adapter.getSelectedWriterTypeList()){
                    resultTypeStr += typeId +",";
                }
                if(resultTypeStr!=""){
                    resultTypeStr = resultTypeStr.substring(0, resultTypeStr.length()-1);
                }

                // Deliver data to back stack entry to previous fragment
                NavController navController = Navigation.findNavController(getView());
                // Must be set before popping, while the caller is still the previous back stack
                // entry.
                navController.getPreviousBackStackEntry().getSavedStateHandle().set("EDIT_TYPES_STRING", resultTypeStr);

                // Pop Back
                navController.popBackStack(R.id.select_writer_types, true);
            }
        });

        // Set up Cancel Button
        Button cancelBtn = rootView.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop Back
                NavController navController = Navigation.findNavController(getView());
                // Cancel pops without writing a result, so the caller's saved state keeps whatever
                // it held before.
                navController.popBackStack(R.id.select_writer_types, true);
            }
        });
        
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).getBottomNavigationView().setVisibility(View.GONE);
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
}
