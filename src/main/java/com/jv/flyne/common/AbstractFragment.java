/*
 * Base fragment that inflates the subclass's layout, binds its annotated views with ButterKnife,
 * and keeps the fragment registered on the shared bus only while it is resumed.
 */
package com.jv.flyne.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.jv.flyne.application.FlyneApplication;

public abstract class AbstractFragment extends Fragment {

	protected abstract int getLayoutId();

	protected View globalLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching, because the fragment manager adds the returned view itself.
		globalLayout = inflater.inflate(getLayoutId(), container, false);
		
		ButterKnife.inject(this, globalLayout);
		
		return globalLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the bindings, as the views they point to are destroyed with the view hierarchy.
		ButterKnife.reset(this);
	}

	@Override
	public void onResume() {
		FlyneApplication.getBus().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so bus events stop reaching a paused fragment.
		FlyneApplication.getBus().unregister(this);
		super.onPause();
	}
}
