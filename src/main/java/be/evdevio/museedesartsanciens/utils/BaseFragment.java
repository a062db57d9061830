package be.evdevio.museedesartsanciens.utils;

import android.view.View;

import androidx.fragment.app.Fragment;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.models.StructureItem;

/**
 * Base of every screen: the inflated root, the item it shows and the swipe's start and end. A
 * resumed screen becomes the navigation's current fragment.
 */
public class BaseFragment extends Fragment {
    public static String TAG = "BaseFragment";
    /**
     * The id of the item this screen shows.
     */
    public int structureItemId;
    protected View view;
    protected StructureItem structureItem;
    /**
     * The touch's x at the start and the end of a swipe. Their difference tells the swipe's
     * direction.
     */
    protected float downX;
    protected float upX;

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity.mainNavigation must be set before any fragment resumes, or this throws.
        MainActivity.mainNavigation.setCurrentFragment(this);
    }
}
