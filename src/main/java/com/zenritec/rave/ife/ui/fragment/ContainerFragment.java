/*
 * Abstract parent fragment that keeps one TransitionFragment child in the ra_child_fragment_holder
 * container and forwards refresh and active-state calls to it. Children are put in with replace
 * transactions, so adding one drops whatever occupied the holder, and every lookup goes through
 * getChildFragment(), which yields null when the holder is empty. The attached context serves as
 * host only between attach and detach, and subclasses override the empty hooks for dropdown
 * clicks, child visibility and back presses.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.view.CategoryListener;

public abstract class ContainerFragment extends AppFragment {

	/**
	 * Set through setResuming() and reset by onResume(), so it stays true only until the next
	 * resume pass ends.
	 */
	protected boolean resuming = false;
	protected CategoryListener host;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// host stays null when the context is not a CategoryListener; onDetach() clears it again.
		if (context instanceof CategoryListener) {
			host = (CategoryListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void addChildFragment(TransitionFragment child) {
		// Does nothing when getActivity() returns null.
		if (getActivity() != null) {
			// commit() runs the transaction later, so getChildFragment() may not see the new child
			// straight away.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.ra_child_fragment_holder, child);
			transaction.commit();
		}
	}

	public void onDropdownClicked() {
		// to be overridden
	}

	public void refreshChild() {
		TransitionFragment activeChild = getChildFragment();
		if (activeChild != null) {
			activeChild.refresh(true);
		}
	}

	protected TransitionFragment getChildFragment() {
		// The cast assumes anything placed in the holder is a TransitionFragment.
		return (TransitionFragment) getChildFragmentManager().findFragmentById(R.id.ra_child_fragment_holder);
	}

	protected void removeChildFragment() {
		if (getActivity() != null) {
			// Removal needs both an attached activity and a child in the holder; otherwise nothing
			// happens.
			TransitionFragment fragment = getChildFragment();
			if (fragment != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}
	}

	public void setChildActive(boolean isActive) {
		TransitionFragment child = getChildFragment();
		if (child != null) {
			child.setActive(isActive);
		}
	}

	public void onChildShown() {
		// to be overridden
	}

	public void onChildHidden() {
		// to be overridden
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	/**
	 * Subclasses return true to report that they handle a back press themselves.
	 */
	public boolean handlesBackPress() {
		return false;
	}

	public void setResuming(boolean resuming) {
		this.resuming = resuming;
	}

	@Override
	public void onResume() {
		super.onResume();
		// resuming is cleared at the end of each onResume() pass.
		resuming = false;
	}

}
