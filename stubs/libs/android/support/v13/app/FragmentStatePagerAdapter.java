/*
 * Stand-in for the support-v13 FragmentStatePagerAdapter (not served by any registry), written
 * from this app's calls: QuizActivity uses the adapter as a factory of its page fragments.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Lacks instantiateItem, destroyItem and state saving, which the support-v13 class implements.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	protected final FragmentManager fragmentManager;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		this.fragmentManager = fm;
	}

	/** The fragment of the page at this position. */
	public abstract Fragment getItem(int position);

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
