/*
 * Runs a full data refresh and an optional media download, using static state on MainActivity
 * shared with the rest of the app. When the view is created it checks connectivity, clears saved
 * files, blanks the stored data version and asks NetworkManager for new data. When the data
 * arrives, onDatasUpdated rebuilds the application tree from the "structure" JSON in tinydb and
 * asks the user whether to download media. Accepting walks that JSON for media URLs and starts one
 * download per URL, with progress reported back through the listener methods. Declining,
 * cancelling, missing storage or completion each remove this fragment and re-init navigation.
 */
package be.evdevio.museedesartsanciens.datasmanagement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.interfaces.DatasUpdateListener;
import be.evdevio.museedesartsanciens.interfaces.MediasDownloadListener;
import be.evdevio.museedesartsanciens.models.ApplicationNode;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both View.OnClickListener and DialogInterface.OnClickListener are implemented, so there are two
 * onClick overloads: one for the layout buttons and one for the yes/no media dialog.
 */
public class DatasUpdateFragment extends BaseFragment implements View.OnClickListener, DatasUpdateListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener, MediasDownloadListener {

    public static String TAG = "DatasUpdateFragment";

    private ViewGroup interfaceContainer;
    private TextView msgTv;
    private ProgressBar progressBar;
    private Button paramsBtn;
    private Button tryAgainBtn;

    public DatasUpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        // Sets the shared lockScreen flag and disables four menu items while visible; onPause
        // restores the same four, so any item added here must also be re-enabled there.
        MainActivity.lockScreen =true;
        MainActivity.mainNavigation.enableMenuItem(R.id.action_language, false);
        MainActivity.mainNavigation.enableMenuItem(R.id.infos_museum, false);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_update, false);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_infos_app, false);
        MainActivity.mainNavigation.setActionBarTitle(getResources().getString(R.string.app_name));
        MainActivity.mainNavigation.showBackArrow(false);
        super.onResume();
    }

    @Override
    public void onPause() {
        MainActivity.lockScreen =false;
        MainActivity.mainNavigation.enableMenuItem(R.id.action_language, true);
        MainActivity.mainNavigation.enableMenuItem(R.id.infos_museum, true);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_update, true);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_infos_app, true);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_datas_update, container, false);

        interfaceContainer = view.findViewById(R.id.interfaceContainer);
        msgTv = view.findViewById(R.id.msgTv);
        progressBar = view.findViewById(R.id.progressBar);
        paramsBtn = view.findViewById(R.id.paramsBtn);
        paramsBtn.setOnClickListener(this);
        tryAgainBtn = view.findViewById(R.id.tryAgainBtn);
        tryAgainBtn.setOnClickListener(this);
        // The update starts from onCreateView, so every recreation of the view starts a new
        // update.
        tryToUpdate();

        MainActivity.mainNavigation.showBackArrow(false);
        return view;
    }

    private void tryToUpdate(){
        // The order matters: the updating layout is shown first, then saved files are cleared and
        // datasVersion is blanked before the request is sent.
        if(NetworkManager.checkInternet(getActivity().getApplicationContext())){
            updatingLayout();
            DbUtils.clearSavedFiles();
            MainActivity.tinydb.putString("datasVersion", "");
            NetworkManager.updateDatas(getContext(), this);
        }else{
            noConnectionLayout();
        }
    }

    private void noConnectionLayout(){
        // Gives text of the form "<update_datas_imposible> :\n<connection_required>." with the
        // progress bar hidden and both buttons shown.
        String msg = getResources().getString(R.string.update_datas_imposible)+" :\n"+getResources().getString(R.string.connection_required)+".";
        msgTv.setText(msg);
        progressBar.setVisibility(View.GONE);
        paramsBtn.setVisibility(View.VISIBLE);
        tryAgainBtn.setVisibility(View.VISIBLE);
        interfaceContainer.setVisibility(View.VISIBLE);
    }

    private void updatingLayout(){
        String msg = getResources().getString(R.string.datas_update);
        msgTv.setText(msg);
        progressBar.setVisibility(View.VISIBLE);
        paramsBtn.setVisibility(View.GONE);
        tryAgainBtn.setVisibility(View.GONE);
        interfaceContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.paramsBtn:
                // Only opens the system Wi-Fi settings; nothing rechecks the connection on return,
                // so the user must tap try again.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.tryAgainBtn:
                tryToUpdate();
                break;
        }
    }

    @Override
    public void onDatasUpdated() {
        // Called by NetworkManager once updateDatas finishes; the new structure is read back from
        // tinydb rather than passed in.
        String jsonString = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            MainActivity.applicationNode = (ApplicationNode) DbModelsFactory.getStructureItem(MainActivity.APP_NID, jsonObject);
            // If no node is built for APP_NID, or parsing throws below, the updating layout stays
            // on screen and no dialog appears.
            if(MainActivity.applicationNode!=null)
            {
                MainActivity.currentStructureItem= MainActivity.applicationNode;
                interfaceContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                msgTv.setVisibility(View.GONE);
                // This fragment is both the click and the cancel listener, so the answer arrives
                // in onClick(DialogInterface, int) or in onCancel.
                Messages.askBoolean(getContext(), getResources().getString(R.string.download_medias_title), getResources().getString(R.string.download_medias_msg), this, this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive and negative buttons are handled; any other button value does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                downloadMedias();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                MainActivity.mainNavigation.removeFragment(this);
                MainActivity.mainNavigation.init();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainActivity.mainNavigation.removeFragment(this);
        MainActivity.mainNavigation.init();
    }

    /**
     * Collects URLs depth-first through "dependency" children, without removing duplicates. For
     * example, a root with thumbUrl and image plus two dependencies that each have audio gives
     * [thumb, image, audio1, audio2]. A JSONException stops collection at the node where it
     * occurs, so only that node's remaining URLs and children are lost.
     */
    private ArrayList<String> getFilesToSaveUrls(JSONObject jsonObject){
        ArrayList<String> filesUrls = new ArrayList<>();
        try {
            if(jsonObject.has("thumbUrl")) filesUrls.add(jsonObject.getString("thumbUrl"));
            if(jsonObject.has("image")) filesUrls.add(jsonObject.getString("image"));
            if(jsonObject.has("audio")) filesUrls.add(jsonObject.getString("audio"));
            // Logos are taken only from about.supports entries that have a logoUrl.
            if(jsonObject.has("about")) {
                JSONObject aboutJsonObject = jsonObject.getJSONObject("about");
                if(aboutJsonObject.has("supports")){
                    JSONArray supportsJsonArray = aboutJsonObject.getJSONArray("supports");
                    for(int i=0;i<supportsJsonArray.length();i++){
                        JSONObject supportJsonObject = supportsJsonArray.getJSONObject(i);
                        if(supportJsonObject.has("logoUrl"))filesUrls.add(supportJsonObject.getString("logoUrl"));
                    }
                }
            }
            if(jsonObject.has("dependency")){
                JSONArray dependencyJsonArray = jsonObject.getJSONArray("dependency");
                for(int i=0;i<dependencyJsonArray.length();i++){
                    filesUrls.addAll(getFilesToSaveUrls(dependencyJsonArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filesUrls;
    }

    private void downloadMedias(){
        // Media are saved to external storage, so an unmounted state skips all downloads and
        // leaves the screen right away.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            progressBar.setVisibility(View.VISIBLE);
            String msg = getResources().getString(R.string.downloading_medias);
            msgTv.setText(msg);
            msgTv.setVisibility(View.VISIBLE);
            interfaceContainer.setVisibility(View.VISIBLE);
            String jsonString;
            if(MainActivity.tinydb!=null) {
                jsonString = MainActivity.tinydb.getString("structure");
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    ArrayList<String> filesToSaveUrls = getFilesToSaveUrls(jsonObject);
                    // The shared counters are reset before the first download starts. An empty
                    // list calls the completion handler directly, because no download callback
                    // would ever arrive.
                    if(filesToSaveUrls.size()>0) {
                        MainActivity.lockScreen = true;
                        NetworkManager.itemsToDownload = filesToSaveUrls.size();
                        NetworkManager.itemsDownloaded = 0;
                        for (int i=0;i<filesToSaveUrls.size();i++){
                            // Each URL is downloaded into the same medias directory, with this
                            // fragment receiving progress and completion.
                            NetworkManager.downloadFile(filesToSaveUrls.get(i), getPrivateAlbumStorageDir(getContext(), "medias"), getContext(), this);
                        }
                    }else{
                        onDownloadMediasComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("trace " + TAG, "downloadMedias() : External storage not mounted");
            Messages.showMessage(getContext(), "External storage not mounted", "Can not save medias");
            MainActivity.mainNavigation.removeFragment(this);
            MainActivity.mainNavigation.init();
        }
    }

    /**
     * Resolves to a medias folder under the app-specific external Pictures directory.
     */
    private static File getPrivateAlbumStorageDir(Context context, String albumName) {
        // Get the directory for the app's private pictures directory.
        File file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs returns false when the folder already exists, so this logs only on first
        // creation.
        if (file.mkdirs()) {
            Log.d("trace "+TAG, "Directory created");
        }
        return file;
    }

    @Override
    public void onDownloadMediasProgress(int currentCount, int mediasTotalCount) {
        // The count is appended with no separator, e.g. "<downloading_medias>3/10".
        String msg = getResources().getString(R.string.downloading_medias)+currentCount+"/"+mediasTotalCount;
        msgTv.setText(msg);
    }

    @Override
    public void onDownloadMediasComplete() {
        // Ends the flow by removing this fragment, re-initialising navigation and clearing the
        // lock that downloadMedias set.
        MainActivity.mainNavigation.removeFragment(this);
        MainActivity.mainNavigation.init();
        MainActivity.lockScreen=false;
    }
}
