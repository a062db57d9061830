/*
 * Shows four language buttons and, on a tap, stores the chosen language code in
 * MainActivity.tinydb and restarts the app. While resumed, it sets MainActivity.lockScreen,
 * disables four menu items, shows the app name as title and hides the back arrow. onPause clears
 * the flag and re-enables the same four items, so the two methods must stay in step whenever a
 * menu item is added or removed.
 */
package be.evdevio.museedesartsanciens.language;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.utils.BaseFragment;

public class LanguageFragment extends BaseFragment implements View.OnClickListener {
    public static String TAG = "LanguageFragment";
    private Button language_btn_fr;
    private Button language_btn_nl;
    private Button language_btn_de;
    private Button language_btn_en;

    @Override
    public void onResume() {
        MainActivity.lockScreen = true;
        MainActivity.mainNavigation.enableMenuItem(R.id.action_language,false);
        MainActivity.mainNavigation.enableMenuItem(R.id.infos_museum,false);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_update,false);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_infos_app,false);

        MainActivity.mainNavigation.setActionBarTitle(getResources().getString(R.string.app_name));
        MainActivity.mainNavigation.showBackArrow(false);
        super.onResume();
    }

    @Override
    public void onPause() {
        MainActivity.lockScreen = false;
        MainActivity.mainNavigation.enableMenuItem(R.id.action_language,true);
        MainActivity.mainNavigation.enableMenuItem(R.id.infos_museum,true);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_update,true);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_infos_app,true);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_language, container, false);
        // All four buttons share this fragment as click listener; onClick tells them apart by view
        // id.
        language_btn_fr = view.findViewById(R.id.language_btn_fr);
        language_btn_nl = view.findViewById(R.id.language_btn_nl);
        language_btn_de = view.findViewById(R.id.language_btn_de);
        language_btn_en = view.findViewById(R.id.language_btn_en);

        language_btn_fr.setOnClickListener(this);
        language_btn_nl.setOnClickListener(this);
        language_btn_de.setOnClickListener(this);
        language_btn_en.setOnClickListener(this);

        // The back arrow is hidden both here at view creation and again on every resume.
        MainActivity.mainNavigation.showBackArrow(false);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The stored datasVersion entry is reset on every language change, whichever button was
        // tapped.
        MainActivity.tinydb.putString("datasVersion","");
        // fr stays the result if the clicked id matches none of the four buttons.
        String language = "fr";
        switch (view.getId()){
            case R.id.language_btn_fr :
                language = "fr";
                break;
            case R.id.language_btn_nl :
                language = "nl";
                break;
            case R.id.language_btn_de :
                language = "de";
                break;
            case R.id.language_btn_en :
                language = "en";
                break;
        }

        // The choice is written under the key language before restartApp, so it is already stored
        // when the app starts again.
        MainActivity.tinydb.putString("language",language);
        MainActivity.mainNavigation.restartApp();
    }
}
