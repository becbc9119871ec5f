/*
 * Pages through the media found under the public DCIM folder, one PreviewFragment per item, and
 * lets the user delete the file shown on the current page. onStart reloads the list through
 * MediaLoader, rebuilds fragments from it and sets a fresh FragmentAdapter, which keeps its own
 * list holding the same fragments in the same order. onPageScrolled tracks currentPage and resets
 * playback on the page being left. Deleting removes the same index from the adapter and from
 * fragments, deletes the file and asks the media scanner to rescan it, so both lists stay aligned.
 */
package qmcx.meicam.effectsdk.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.gallery.MediaEntry;
import app.gallery.MediaLoader;
import app.preview.MediaItem;
import app.preview.PreviewFragment;
import app.storage.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qmcx.com.trackercamera.R;

public class PreviewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{
    /**
     * Absolute path of the public DCIM folder, read once when the class loads; onStart keeps only
     * media beneath it.
     */
    public static String dcimPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    public PopupWindow deletePopup=null;
    public ViewPager pager;
    /**
     * Index of the page last reported by onPageScrolled, or -1 when no page has been reported
     * since the list was loaded.
     */
    public int currentPage=-1;
    public Button deleteButton;
    /**
     * Fragments in page order. The adapter copies them into its own list, so removals must touch
     * both lists at the same index.
     */
    public List<Fragment> fragments;
    /**
     * Pager adapter whose pages can be removed: each page keeps a stable id, and removed fragments
     * report POSITION_NONE so the pager drops them.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragmentList = new ArrayList<>();
        public List<Integer> itemIds = new ArrayList<>();
        /**
         * Static, so it keeps counting across every adapter that onStart builds.
         */
        public static int idCounter = 0;
        public FragmentManager fragmentManager;

        public FragmentAdapter(FragmentManager fragmentManager, List<Fragment> initialFragments) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;

            for (Fragment fragment : initialFragments) {
                this.fragmentList.add(fragment);
                // ids run on from the previous adapter's, e.g. 0, 1, 2 and then 3, 4, 5, so a
                // rebuilt list never meets the fragments the manager keeps under the old ids;
                // after removing index 1 of three, the ids left are [0, 2].
                this.itemIds.add(idCounter++);
            }
        }

        @Override
        public Fragment getItem(int i) {
            ToastUtil.printLog("-----------getItem position="+i);
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags stored fragments by this id, so after earlier pages are
            // removed a page keeps its own fragment instead of being matched by its old position.
            return itemIds.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // A fragment still in the list reports its new index so the pager moves it, and a
            // removed one reports POSITION_NONE and is destroyed; after removing index 0 of [A,
            // B], B reports 0.
            if (object instanceof Fragment) {
                if (fragmentList.contains(object)) {
                    return fragmentList.indexOf(object);
                } else {
                    return POSITION_NONE;
                }
            }
            return super.getItemPosition(object);
        }
        /**
         * Removes the fragment and its id together so the two lists stay parallel, then notifies
         * the pager, which asks getItemPosition about each page it shows.
         */
        public void removeFragment(int index) {
            fragmentList.remove(index);
            itemIds.remove(index);
            this.notifyDataSetChanged();
        }
    }
    /**
     * Shows the delete confirmation across the bottom of the screen and dims the window;
     * closeDeletePopup undoes the dimming and clears deletePopup.
     */
    public void CreateDelPopup(View anchorView) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.5f;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_del, null);
        // Measuring with unspecified size gives the content a height before it is shown, which is
        // used below to place it.
        view.measure(0,0);
        deletePopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The popup's own confirm button, separate from the activity field of the same name.
        Button deleteButton = (Button) view.findViewById(R.id.Preview_Del);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = currentPage; // removing the last page scrolls the pager, which moves currentPage
                ((FragmentAdapter)pager.getAdapter()).removeFragment(index);
                // fragments still holds the item at index, since removeFragment only changed the
                // adapter's list, so the path is read before fragments.remove.
                String realPath = ((PreviewFragment)(fragments.get(index))).getPath();
                // The page is gone from the adapter whatever the result, so the list drops it too.
                deleteImage(realPath);
                fragments.remove(index);
                closeDeletePopup();
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.Preview_Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDeletePopup();
            }
        });
        // A focusable popup takes key input such as back; however it is dismissed, onDismiss runs
        // closeDeletePopup to restore the window.
        deletePopup.setFocusable(true);
        deletePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                closeDeletePopup();
            }
        });
        deletePopup.setAnimationStyle(R.style.PullDownAnimationFade);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Setting the top at screen height minus popup height puts the popup flush with the
        // bottom; a 1920-pixel screen and a 300-pixel popup give a y of 1620.
        int screenHeight = dm.heightPixels;
        int popup_height = deletePopup.getContentView().getMeasuredHeight();
        deletePopup.showAtLocation(anchorView,Gravity.NO_GRAVITY,0,screenHeight-popup_height);
    }
    /**
     * Clearing deletePopup is what lets the delete button open a new popup; alpha goes back to 1
     * and the dim flag is cleared.
     */
    public final void closeDeletePopup() {
        deletePopup.dismiss();
        deletePopup=null;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 1f;
        getWindow().setAttributes(layoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    /**
     * Returns true only when realPath names an existing regular file that was deleted. An empty
     * path returns false with no message, and a missing file or a directory gives a toast.
     */
    public final boolean deleteImage(String realPath) {
        boolean deleted=false;
        if(realPath.isEmpty())
            return deleted;
        File file=new File(realPath);
        if(file.exists() && file.isFile())
        {
            // A failed delete shows a toast with the path and leaves deleted false.
            if(!file.delete())
                Toast.makeText(getApplicationContext(),"删除图片文件"+realPath+"失败！",Toast.LENGTH_SHORT).show();
            else
                deleted=true;
        }
        else {
            Toast.makeText(getApplicationContext(),"删除图片文件失败："+realPath+"不存在！",Toast.LENGTH_SHORT).show();
        }

        if(deleted) {
            // Rescanning only after a successful delete lets the media store drop its entry for
            // the removed file.
            MediaScannerConnection.scanFile(this, new String[] {realPath}, null, null);
        }
        return deleted;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        Button backButton = (Button) findViewById(R.id.Preview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewActivity.this.onBackPressed();
            }
        });
        pager = (ViewPager)findViewById(R.id.Preview_Pager);
        deleteButton = (Button) findViewById(R.id.Preview_Del);
        deleteButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the popup only when there is something to delete and no popup is showing.
                if(fragments.size() > 0) {
                    if(deletePopup == null) {
                        CreateDelPopup(view);
                    }
                }
            }
        });
        // Starts empty; onStart fills it once media has loaded.
        fragments=new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();
        MediaLoader.loadAllMedia(this, new MediaLoader.MediaListCallback() {
            @Override
            public void onResult(List<MediaEntry> mediaList) {
                // A null result leaves the current pages as they are.
                if (mediaList != null) {
                    if (fragments != null) {
                        // Emptied in place, so the activity keeps the same list object.
                        fragments.removeAll(fragments);
                    }
                    currentPage = -1; // no page of the new list is current yet
                    // An exception ends the scan early, but the adapter is still built from the
                    // items gathered so far.
                    try {
                        for (int index = 0; index < mediaList.size(); ++index) {
                            int length = dcimPath.length();
                            String imgPath = mediaList.get(index).getPath();
                            // Only paths strictly longer than dcimPath that start with it and a
                            // separator are kept, so a sibling folder whose name begins with the
                            // same text does not pass.
                            if (imgPath.length() > length) {
                                String path = imgPath.substring(0, length);
                                if (path.equals(dcimPath) && imgPath.charAt(length) == File.separatorChar) {
                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.setStartTime(mediaList.get(index).getDateAdded());
                                    mediaItem.setOrientation(mediaList.get(index).getId());
                                    mediaItem.setType(mediaList.get(index).getType());
                                    mediaItem.setName(mediaList.get(index).getDisplayName());
                                    mediaItem.setPath(mediaList.get(index).getPath());
                                    mediaItem.setDuration(mediaList.get(index).getDuration());
                                    // Logs a kept entry only when its index in the loaded list is
                                    // 0 or 1.
                                    if (index < 2) {
                                        ToastUtil.printLog("type=" + mediaItem.getType() + "   path=" + mediaItem.getPath());
                                        ToastUtil.printLog("size=" + mediaItem.getDuration());
                                    }
                                    PreviewFragment previewFragment = PreviewFragment.newInstance(mediaItem);
                                    fragments.add(previewFragment);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each load gets a new adapter with fresh item ids, so the fragment manager
                    // does not reuse pages from the previous list.
                    FragmentAdapter adapter = new FragmentAdapter(PreviewActivity.this.getSupportFragmentManager(), fragments);
                    pager.setAdapter(adapter);
                    pager.addOnPageChangeListener(PreviewActivity.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first load finishes; after that, pages are refreshed on
        // return.
        if(pager.getAdapter()!=null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(fragments!=null) {
            // -1 means no page was current yet; otherwise the old page's playback is reset before
            // currentPage moves to position.
            if(currentPage!=-1)
                ((PreviewFragment)fragments.get(currentPage)).resetPlayback();
        }
        currentPage=position;
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
