/*
 * Navigation contract that fragments reach through MainActivity.mainNavigation. It covers pushing
 * and popping fragments by FragmentType or tag, the action bar title and back arrow, enabling menu
 * items, tracking the current fragment and restarting the app.
 */
package be.evdevio.museedesartsanciens.interfaces;

import be.evdevio.museedesartsanciens.enums.FragmentType;
import be.evdevio.museedesartsanciens.utils.BaseFragment;

public interface MainNavigation {

    void init();
    void pushFragment(FragmentType fragmentType, boolean addToBackStack);
    void popBackstack();
    void popToRoot();
    void popBackstack(String fragmentTag);
    void setActionBarTitle(String title);
    void showBackArrow(boolean show);
    void enableMenu(boolean enable);
    void enableMenuItem(int idItem, boolean enable);
    BaseFragment getCurrentFragment();
    void setCurrentFragment(BaseFragment fragment);
    void removeFragment(BaseFragment fragment);
    void restartApp();
}
