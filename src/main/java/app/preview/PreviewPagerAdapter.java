/*
 * Feeds a fixed list of ready-made views to a ViewPager. Each page's view is added to the pager
 * when instantiated and removed when destroyed. The view itself is the page key, so
 * isViewFromObject is a plain identity check.
 */
package app.preview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {

    public List<View> pages;

    public PreviewPagerAdapter(List<View> pageList){

        pages = pageList;
    }

    // removes the page at the position from the pager
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list gives zero pages instead of failing.
        if(pages != null){
            count = pages.size();
        }
        return count;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, so restoreState has nothing to read.
        return null;
    }

    @Override
    public void startUpdate(View container) {

    }

}
