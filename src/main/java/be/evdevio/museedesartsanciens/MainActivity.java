/*
 * Hosts every screen of the app as a fragment in one container, wired through the MainNavigation
 * interface that the static mainNavigation field exposes. onCreate applies the saved language,
 * sets up TinyDB and the network layer, then shows the splash screen for two seconds before init()
 * picks a start screen: the language picker, the data download, or the folder view built from the
 * stored structure JSON, followed by an update check. Public static fields hold the shared state,
 * and pushFragment reads currentStructureItem, so that field must be set before any
 * structure-based screen is pushed. Update checks report back through OnCheckUpdateDone, which can
 * start a full data reload.
 */
package be.evdevio.museedesartsanciens;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import be.evdevio.museedesartsanciens.arts.ArtFragment;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.database.TinyDB;
import be.evdevio.museedesartsanciens.datasmanagement.DatasUpdateFragment;
import be.evdevio.museedesartsanciens.enums.FragmentType;
import be.evdevio.museedesartsanciens.folder.FolderFragment;
import be.evdevio.museedesartsanciens.infos.InfosAppFragment;
import be.evdevio.museedesartsanciens.infos.InfosMuseumFragment;
import be.evdevio.museedesartsanciens.interfaces.CheckUpdateListener;
import be.evdevio.museedesartsanciens.interfaces.MainNavigation;
import be.evdevio.museedesartsanciens.language.LanguageFragment;
import be.evdevio.museedesartsanciens.models.ApplicationNode;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.StructureItem;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.quizz.QuizzSettingsFragment;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MainNavigation, CheckUpdateListener
{
	/**
	 * Points at the most recently created activity, since onCreate assigns it on each launch,
	 * including after restartApp.
	 */
	public static MainNavigation mainNavigation;
	/**
	 * pushFragment parses this item's itemId for every screen except DATAS_UPDATE and LANGUAGE, so
	 * it must be non-null before those pushes; init sets it to the root node.
	 */
	public static StructureItem currentStructureItem;
	public static Art currentArt;
	public static TinyDB tinydb;
	/**
	 * Root node parsed by init from the stored "structure" JSON, looked up under APP_NID.
	 */
	public static ApplicationNode applicationNode;
	public static boolean DEBUG = false;
	public static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Node id passed to DbModelsFactory.getStructureItem to find the root; onCreate swaps it for
	 * 67 when DEBUG is true.
	 */
	public static int APP_NID = 2;
	/**
	 * While true, onOptionsItemSelected skips its switch and onKeyDown consumes every key, back
	 * included; init clears it once the structure is loaded.
	 */
	public static boolean lockScreen = false;
	/**
	 * Becomes true only after init builds a non-null applicationNode; until then every menu
	 * selection is ignored.
	 */
	public static boolean initialized = false;
	/**
	 * Held for getCurrentFragment and used by removeFragment.
	 */
	private BaseFragment currentFragment;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why enableMenu and enableMenuItem check
	 * it first.
	 */
	private Menu menu;
	private float downX;
	private float upX;
    private static final float SWIPE_MIN_DISTANCE = 100;
    private RelativeLayout splashscreen;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (DEBUG)
			APP_NID = 67;
		mainNavigation = this;
		tinydb = new TinyDB(MainActivity.this.getApplicationContext());

        // A non-empty saved language becomes the default locale and is pushed into the resources
        // before setContentView, so the layout inflates with that language's strings.
        String savedCurrentLanguage = tinydb.getString("language");
        if(!savedCurrentLanguage.equals("")) {
            Locale locale = new Locale(savedCurrentLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = Locale.getDefault();
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_main);
		// Must run before init, which calls NetworkManager.checkInternet.
		NetworkManager.initNetwork(getApplicationContext());
        splashscreen = findViewById(R.id.splashcreen);

        // Keep the splash screen visible for two seconds before initializing
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 2000);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Guards only the switch; super.onOptionsItemSelected is still called for every item, even
		// while locked or uninitialized.
		if(!lockScreen && initialized) {
			int id = item.getItemId();

			switch (id) {
				case R.id.quizz_settings: {
					pushFragment(FragmentType.QUIZZ_SETTINGS, true);
					FolderFragment.lastSelectedIndex = -1;
				}
				break;
				case R.id.infos_museum: {
					pushFragment(FragmentType.INFOS_MUSEUM, true);
					FolderFragment.lastSelectedIndex = -1;
				}
				break;
				// Up arrow, made visible through showBackArrow, pops a single back stack entry.
				case android.R.id.home: {
					popBackstack();
				}
				break;
				case R.id.action_infos_app: {
					pushFragment(FragmentType.INFOS_APP, true);
					FolderFragment.lastSelectedIndex = -1;
				}
				break;
				case R.id.action_update: {
					checkUpdate(true);
				}
				break;
				case R.id.action_language: {
					changeLanguage();
				}
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Online, clears the back stack and shows the language picker without a back stack entry, so
	 * back cannot return to the old screen; offline, only a message is shown.
	 */
	public void changeLanguage()
	{
		if(NetworkManager.checkInternet(getApplicationContext())) {
            popToRoot();
			pushFragment(FragmentType.LANGUAGE, false);
		} else {
            Messages.showMessage(MainActivity.this, getResources().getString(R.string.connection_required), getResources().getString(R.string.connection_required_to_change_language));
        }
	}

	/**
	 * Same flow as changeLanguage, but it opens the data download screen and shows an
	 * update-specific message when offline.
	 */
	public void reloadDatas()
	{
		if(NetworkManager.checkInternet(getApplicationContext())) {
            popToRoot();
			pushFragment(FragmentType.DATAS_UPDATE, false);
		} else {
            Messages.showMessage(MainActivity.this, getResources().getString(R.string.connection_required), getResources().getString(R.string.connection_required_for_update));
        }
	}

    /**
     * Picks a start screen from stored values. With no language stored, LANGUAGE is pushed onto
     * the back stack. With a language but no datasVersion, DATAS_UPDATE is pushed without a back
     * stack entry and the quiz is disabled. With both, the structure is parsed and the folder view
     * is shown.
     */
    @Override
    public void init()
    {
        splashscreen.setVisibility(View.GONE);
        if (tinydb.getString("language").equals("")) {
            pushFragment(FragmentType.LANGUAGE, true);
        } else if (tinydb.getString("datasVersion").equals("")) {
            pushFragment(FragmentType.DATAS_UPDATE, false);
            DbUtils.setQuizzDisabled(true);
        } else {
            String structure = tinydb.getString("structure");
            JSONObject structure_json = null;
            try {
                structure_json = new JSONObject(structure);
                // A JSONException skips the folder push and leaves initialized false, yet the
                // update check below still runs.
                applicationNode = (ApplicationNode) DbModelsFactory.getStructureItem(APP_NID, structure_json);
                if (applicationNode != null) {
                    currentStructureItem = applicationNode;
                    initialized = true;
                    lockScreen = false;
                    pushFragment(FragmentType.FOLDER, true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Checking connectivity here keeps checkUpdate from showing its "connection required"
            // message at startup when offline.
            if(NetworkManager.checkInternet(getApplicationContext()))
                checkUpdate(false);
        }
    }


	@Override
	public void removeFragment(BaseFragment fragment)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		fragmentTransaction.remove(this.currentFragment);
		// commitAllowingStateLoss lets this run even after the activity state is saved, at the
		// risk of the change being lost on restore.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void setCurrentFragment(BaseFragment fragment)
	{
		this.currentFragment = fragment;
	}

	@Override
	public BaseFragment getCurrentFragment()
	{
		return currentFragment;
	}

	/**
	 * Each case creates a new fragment, replaces whatever is in fragment_container, optionally
	 * records the transaction on the back stack, and commits it while allowing state loss.
	 * Structure-based screens are named on the back stack by currentStructureItem.itemId, so
	 * popBackstack(itemId) can unwind back to that screen. DATAS_UPDATE and LANGUAGE use their
	 * class names instead.
	 */
	@Override
	public void pushFragment(FragmentType type, boolean addToBackStack)
	{
		switch (type)
		{
			// The data update screen is the only one pushed with no transition animation.
			case DATAS_UPDATE:
				Fragment fragment_datas_update = new DatasUpdateFragment();
				FragmentTransaction datas_update_transaction = getSupportFragmentManager().beginTransaction();
				datas_update_transaction.replace(R.id.fragment_container, fragment_datas_update);
				if (addToBackStack)
					datas_update_transaction.addToBackStack(DatasUpdateFragment.class.getName());
				datas_update_transaction.commitAllowingStateLoss();
				break;
			case LANGUAGE:
				Fragment fragment_language = new LanguageFragment();
				FragmentTransaction language_transaction = getSupportFragmentManager().beginTransaction();
                // The four animators are enter, exit, pop-enter and pop-exit, so the fade is used
                // both when pushing and when popping.
                language_transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                        android.R.animator.fade_in, android.R.animator.fade_out);
				language_transaction.replace(R.id.fragment_container, fragment_language);
				if (addToBackStack)
					language_transaction.addToBackStack(LanguageFragment.class.getName());
				language_transaction.commitAllowingStateLoss();
				break;

			case FOLDER:
				BaseFragment baseFragment = new FolderFragment();
				// itemId is a string, and Integer.valueOf parses it, so "12" gives 12; a
				// non-numeric id throws NumberFormatException.
				baseFragment.structureItemId = Integer.valueOf(currentStructureItem.itemId);

				FragmentTransaction transaction_folder = getSupportFragmentManager().beginTransaction();

				// Slide-left animations run on push, and slide-right animations run when the entry
				// is popped.
				transaction_folder.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
						R.anim.slide_in_right, R.anim.slide_out_right);
				transaction_folder.replace(R.id.fragment_container, baseFragment);

				if (addToBackStack)
					transaction_folder.addToBackStack(currentStructureItem.itemId);
				transaction_folder.commitAllowingStateLoss();
				break;

			case ART:
				BaseFragment artFragment = new ArtFragment();
				artFragment.structureItemId = Integer.valueOf(currentStructureItem.itemId);

				FragmentTransaction transaction_art = getSupportFragmentManager().beginTransaction();
				transaction_art.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

				transaction_art.replace(R.id.fragment_container, artFragment);

				if (addToBackStack)
					transaction_art.addToBackStack(currentStructureItem.itemId);
				transaction_art.commitAllowingStateLoss();
				break;

			case INFOS_MUSEUM:
				BaseFragment infosMuseumFragment = new InfosMuseumFragment();
				infosMuseumFragment.structureItemId = Integer.valueOf(currentStructureItem.itemId);

				FragmentTransaction infosMuseumTransaction = getSupportFragmentManager().beginTransaction();

				infosMuseumTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
						R.anim.slide_in_right, R.anim.slide_out_right);
				infosMuseumTransaction.replace(R.id.fragment_container, infosMuseumFragment);

				if (addToBackStack)
					infosMuseumTransaction.addToBackStack(currentStructureItem.itemId);
				infosMuseumTransaction.commitAllowingStateLoss();
				break;

            case INFOS_APP:
                BaseFragment infosAppFragment = new InfosAppFragment();
                infosAppFragment.structureItemId = Integer.valueOf(currentStructureItem.itemId);

                FragmentTransaction infosAppTransaction = getSupportFragmentManager().beginTransaction();

                infosAppTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
                infosAppTransaction.replace(R.id.fragment_container, infosAppFragment);

                if (addToBackStack)
                    infosAppTransaction.addToBackStack(currentStructureItem.itemId);
                infosAppTransaction.commitAllowingStateLoss();
                break;

			case QUIZZ_SETTINGS:
				BaseFragment quizzSettingsFragment = new QuizzSettingsFragment();
				quizzSettingsFragment.structureItemId = Integer.valueOf(currentStructureItem.itemId);

				FragmentTransaction quizzSettingTransaction = getSupportFragmentManager().beginTransaction();

				quizzSettingTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
				quizzSettingTransaction.replace(R.id.fragment_container, quizzSettingsFragment);

				if (addToBackStack)
					quizzSettingTransaction.addToBackStack(currentStructureItem.itemId);
				quizzSettingTransaction.commitAllowingStateLoss();
				break;
		}
	}


	@Override
	public void enableMenu(boolean enabled)
	{
		// Group 0 is the default group for items declared without one.
		if (menu != null)
			menu.setGroupEnabled(0, enabled);
	}

	@Override
	public void popBackstack()
	{
		// popBackStack only queues the pop. An IllegalStateException, which can occur after the
		// state is saved, is logged rather than crashing.
		try {
			getSupportFragmentManager().popBackStack();
		} catch (IllegalStateException ex) {
			Log.e("trace " + MainActivity.TAG, "popBackstack() trowed exeption : " + ex.toString());
		}
	}

	@Override
	public void popBackstack(String string_id)
	{
		Log.d("trace " + MainActivity.TAG, "popBackstack(String id)");
		try {
			// POP_BACK_STACK_INCLUSIVE also removes the entry with this name, not just the ones
			// above it.
			getSupportFragmentManager().popBackStack(string_id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException ex) {
			Log.e("trace " + MainActivity.TAG, "popbackstack(String id) trowed exeption : " + ex.toString());
		}
	}

	@Override
	public void popToRoot()
	{
		// The count is read once and one pop is queued per entry; for example, three entries queue
		// three pops and leave the stack empty.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count > 0)
			for (int i = 0; i < count; i++)
			{
				popBackstack();
			}
	}

	@Override
	public void setActionBarTitle(String title)
	{
		if (this.getSupportActionBar() != null)
			this.getSupportActionBar().setTitle(title);
	}

	@Override
	public void showBackArrow(boolean isVisible)
	{
		if (this.getSupportActionBar() != null)
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(isVisible);
	}

	@Override
	public void restartApp()
	{
		// Starting a new instance reruns onCreate, reapplying the saved locale and init, before
		// this instance finishes.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void enableMenuItem(int menuItemId, boolean enabled)
	{
		if (menu != null)
			menu.findItem(menuItemId).setEnabled(enabled);
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event)
	{
		if(lockScreen)
			return true;

		// With exactly one entry left, the pop is requested here and the key still goes on to
		// super.onKeyDown.
		if ((key == KeyEvent.KEYCODE_BACK) && (getSupportFragmentManager().getBackStackEntryCount() == 1)) {
				popBackstack();
		}
		return super.onKeyDown(key, event);
	}

	/**
	 * When an update exists, the user is asked whether to reload. When none exists and the check
	 * was user-initiated, a dialog still appears, and accepting it forces a reload. The negative
	 * button has no listener.
	 */
	@Override
	public void OnCheckUpdateDone(boolean updateAvailable, boolean notifyIfUpToDate)
	{
		if(updateAvailable){
            Messages.askBoolean(MainActivity.this,
                    getResources().getString(R.string.update),
                    getResources().getString(R.string.update_available),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                reloadDatas();
                            }
                        }
                    }, null);
        } else if(notifyIfUpToDate){
            Messages.askBoolean(MainActivity.this,
                    getResources().getString(R.string.update),
                    getResources().getString(R.string.update_unavailable),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                reloadDatas();
                            }
                        }
                    }, null);
        }
	}

    /**
     * Sends the stored datasVersion to NetworkManager with this activity as the listener, and
     * forwards intentional, which OnCheckUpdateDone later receives as notifyIfUpToDate.
     */
    public void checkUpdate(boolean intentional)
    {
        if (NetworkManager.checkInternet(getApplicationContext())) {
            String version = tinydb.getString("datasVersion");
            NetworkManager.checkUpdate(version, this, getApplicationContext(), intentional);
        } else {
            Messages.showMessage(MainActivity.this, getResources().getString(R.string.connection_required), getResources().getString(R.string.connection_required_for_update));
        }
    }
}
