/*
 * Lets the user edit a first and last name and hands them to the hosting activity. onAttach takes
 * the activity as the ProfileListener when it implements that interface, and onCreateView fills
 * both fields from App.getAppState(). The save button has a click listener only between onResume
 * and onPause, so no save can run while the fragment is paused. A save hides the keyboard, passes
 * the raw field texts to onUserLoggedIn and then goes back. The fragment never writes the names
 * itself; storing them is left to the listener.
 */
package com.zenritec.rave.ife.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.ui.fragment.AppFragment;
import com.zenritec.rave.ife.util.KeyboardUtils;
import com.zenritec.rave.ife.view.CategoryListener;

/**
 * Profile screen opened from the drawer's user row: the user's first and last name, kept in
 * AppState and shown in the drawer.
 */
public class ProfileFragment extends AppFragment implements View.OnClickListener {

    public interface ProfileListener {
        void onUserLoggedIn(String firstName, String lastName);
    }

    private ProfileListener listener;
    private EditText firstNameView;
    private EditText lastNameView;
    private View saveButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement ProfileListener, listener stays null and onClick then
        // ignores the save button.
        if (context instanceof ProfileListener) {
            listener = (ProfileListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ra_fragment_profile, container, false);
        firstNameView = view.findViewById(R.id.ra_profile_first_name);
        lastNameView = view.findViewById(R.id.ra_profile_last_name);
        saveButton = view.findViewById(R.id.ra_profile_save_button);

        // Both fields are filled from the stored names each time the view is created.
        firstNameView.setText(App.getAppState().getFirstName());
        lastNameView.setText(App.getAppState().getLastName());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        saveButton.setOnClickListener(this);
        // The toolbar title is set only when the activity implements CategoryListener; otherwise
        // the toolbar is left as it was.
        if (getActivity() instanceof CategoryListener) {
            ((CategoryListener) getActivity()).configureToolBar(TextStyle.TEXT_MENU, getString(R.string.ra_profile_title), View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // A save needs both the button's id and an attached listener; otherwise the tap does
        // nothing and the screen stays open.
        if (v.getId() == saveButton.getId() && listener != null) {
            KeyboardUtils.hideKeyboard(getActivity());
            listener.onUserLoggedIn(firstNameView.getText().toString(), lastNameView.getText().toString());
            // Going back comes after the listener call, so the names are handed on before the
            // fragment leaves.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so the detached fragment keeps no reference to the activity.
        listener = null;
    }
}
