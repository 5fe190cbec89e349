package com.zenritec.rave.ife.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.w;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.view2.CategoryListener;

/**
 * Base for fragments that host a single child in ra_child_fragment_holder.
 */
public abstract class ContainerFragment extends AppFragment {

	protected boolean resuming = false;
	protected CategoryListener host;

	@Override
	public void a(Context context) {
		super.a(context);
		// host stays null when the context is not a CategoryListener; e() clears it again.
		if (context instanceof CategoryListener) {
			host = (CategoryListener) context;
		}
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}

	protected void addChildFragment(TransitionFragment child) {
		// Does nothing when k() returns null.
		if (k() != null) {
			w transaction = n().a();
			transaction.a(R.id.ra_child_fragment_holder, child);
			transaction.b();
		}
	}

	public void onChildUpdated() {
		// to be overridden
	}

	public void refreshChild() {
		TransitionFragment activeChild = getChildFragment();
		if (activeChild != null) {
			activeChild.refresh(true);
		}
	}

	protected TransitionFragment getChildFragment() {
		// Returns null when the holder is empty.
		return (TransitionFragment) n().a(R.id.ra_child_fragment_holder);
	}

	protected void removeChildFragment() {
		if (k() != null) {
			TransitionFragment fragment = getChildFragment();
			if (fragment != null) {
				w transaction = n().a();
				transaction.a(fragment);
				transaction.b();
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
	public void e() {
		super.e();
		host = null;
	}

	public boolean handlesBackPress() {
		return false;
	}

	public void setResuming(boolean resuming) {
		this.resuming = resuming;
	}

	@Override
	public void u() {
		super.u();
		// resuming is cleared at the end of each u() pass.
		resuming = false;
	}

}
