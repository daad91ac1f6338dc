package com.obsalio.chatenglish.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ListSwipeRefreshLayout extends SwipeRefreshLayout {
	public ListSwipeRefreshLayout(Context con, AttributeSet set) {
		super(con, set);
	}

	// Reports whether the attached list can still scroll up; true when no list is set
	@Override
	public boolean canChildScrollUp() {
		if (recyclerView == null) return true;
		return canScrollUp(recyclerView);
	}

	public boolean canScrollUp(View list) {
			// Direction -1 means up, so this is true until the list reaches its top.
			return list.canScrollVertically(-1);
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}
	/**
	 * Until a list is set here, canChildScrollUp() always returns true.
	 */
	public void setRecyclerView(RecyclerView list) {
		this.recyclerView =list;
	}

	RecyclerView recyclerView;

}
