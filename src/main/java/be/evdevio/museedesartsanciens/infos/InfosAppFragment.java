/*
 * Builds the about screen in code, in order: the presentation text, a header and one row for each
 * partner (logo, name, optional link), a developer credit that opens a URL from resources, and a
 * line with the app and data versions. A logo comes from a locally stored file when one exists;
 * otherwise it is fetched with the Volley image loader when online, and hidden when offline. While
 * the screen is shown, onResume disables the about menu item and onPause enables it again. A right
 * swipe of more than 200 pixels closes the screen.
 */
package be.evdevio.museedesartsanciens.infos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.models.Partner;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;

public class InfosAppFragment extends BaseFragment implements View.OnTouchListener {
    public static String TAG = "InfosAppFragment";
    private Button pixLink;
    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_infos_app, container, false);

        // Every piece of content is added into this container in display order.
        LinearLayout fieldsContainer = view.findViewById(R.id.fieldsContainer);

        String aboutPresentation = DbModelsFactory.getAboutPresentation();
        // Two line breaks separate the presentation from the partner section.
        if(aboutPresentation != null && !aboutPresentation.equals("")){
            aboutPresentation+="\n\n";
            TextView textView = new TextView(getContext());
            textView.setText(aboutPresentation);
            fieldsContainer.addView(textView);
        }

        ArrayList<Partner> partners = DbModelsFactory.getPartners();
        // The partner header and rows appear only when at least one partner exists.
        if(partners.size()>0) {
            TextView label_partners = new TextView(getContext());
            String label_partnersTxt = getResources().getString(R.string.label_partners)+" :";
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so this is a 40 px gap under the header.
            p.setMargins(0, 0, 0, 40);
            label_partners.setLayoutParams(p);
            label_partners.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            label_partners.setTextSize(20);
            label_partners.setText(label_partnersTxt);
            label_partners.setTextColor(getResources().getColor(R.color.colorAccent));
            fieldsContainer.addView(label_partners);

            LayoutInflater partnerInflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View partnerItem;
            ImageView thumb;
            NetworkImageView thumbNet;
            // Null entries in the partner list are skipped.
            for (int i = 0; i < partners.size(); i++) {
                Partner partner = partners.get(i);
                if (partner != null) {
                    // The row is inflated without a parent; addView at the end of the loop
                    // attaches it.
                    partnerItem = partnerInflater.inflate(R.layout.partner, null);
                    thumb = partnerItem.findViewById(R.id.thumb);
                    thumbNet = partnerItem.findViewById(R.id.thumbNet);
                    String logoUrl = partner.logoUrl;
                    // The order is the local file, then the network when connected, then no image.
                    // For example, a URL with no stored file and no connection hides both image
                    // views.
                    if (logoUrl != null && !logoUrl.equals("")) {
                            File file = DbUtils.getLocalFileFromUrl(logoUrl);
                            if(file != null){
                                thumbNet.setVisibility(View.GONE);
                                // Drawable.createFromPath returns null when the file cannot be
                                // decoded, and the ImageView then shows nothing.
                                Drawable d = Drawable.createFromPath(file.toString());
                                thumb.setImageDrawable(d);
                                thumb.setVisibility(View.VISIBLE);
                            }
                            else{
                                if (NetworkManager.checkInternet(partnerItem.getContext())) {
                                    thumb.setVisibility(View.GONE);
                                    thumbNet.setImageUrl(logoUrl, NetworkManager.getImageLoader());
                                    thumbNet.setVisibility(View.VISIBLE);
                                }
                                else {
                                    thumbNet.setVisibility(View.GONE);
                                    thumb.setVisibility(View.GONE);
                                }
                            }
                    } else {
                        thumb.setVisibility(View.GONE);
                        thumbNet.setVisibility(View.GONE);
                    }
                    TextView nameTv = partnerItem.findViewById(R.id.nameTv);
                    // An empty or null name hides the name view instead of leaving a blank line.
                    if(partner.name != null && !partner.name.equals("")) {
                        nameTv.setText(partner.name);
                    }
                    else{
                        nameTv.setVisibility(View.GONE);
                    }
                    // Only partners with a link URL get a click handler.
                    if(partner.linkUrl != null && !partner.linkUrl.equals("")){
                        partnerItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(partner.linkUrl));
                                // When there is no context or no app can open the link, a message
                                // is shown instead.
                                if(getContext() != null) {
                                    if (getContext().getPackageManager() != null && browserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                        startActivity(browserIntent);
                                    } else
                                        Messages.showMessage(getContext(), "Action impossible", "Aucun navigateur disponible.");
                                }
                                else{
                                    Messages.showMessage(getContext(), "Action impossible", "Aucun navigateur disponible.");
                                }
                            }
                        });
                    }
                    fieldsContainer.addView(partnerItem);
                }
            }
        }

        // The credit's URL comes from the dev_by_url string resource.
        TextView dev = new TextView(getContext());
        dev.setText(getResources().getString(R.string.dev_by));
        dev.setTextColor(getResources().getColor(R.color.pix_orange));
        dev.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        dev.setTextSize(12);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 400 px top margin pushes the credit well below the partners.
        p.setMargins(0, 400, 0, 0);
        dev.setLayoutParams(p);
        dev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getResources().getString(R.string.dev_by_url)));
                if(getContext() != null) {
                    if (getContext().getPackageManager() != null && browserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else
                        Messages.showMessage(getContext(), "Action impossible", "Aucun navigateur disponible.");
                }
                else{
                    Messages.showMessage(getContext(), "Action impossible", "Aucun navigateur disponible.");
                }
            }
        });

        fieldsContainer.addView(dev);

        // When the package lookup fails, the version stays an empty string.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView version = new TextView(getContext());
        version.setTextSize(10);
        version.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The data version is whatever was last saved under "datasVersion" in tinydb.
        version.setText("App version : "+versionName+"    |    Datas version : "+ MainActivity.tinydb.getString("datasVersion"));
        fieldsContainer.addView(version);

        return view;
    }

    @Override
    public void onResume() {
        MainActivity.mainNavigation.setActionBarTitle(getResources().getString(R.string.about));
        MainActivity.mainNavigation.showBackArrow(true);
        MainActivity.mainNavigation.enableMenuItem(R.id.action_infos_app, false);
        // The swipe listener is attached to the whole fragment view.
        view.setOnTouchListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        MainActivity.mainNavigation.enableMenuItem(R.id.action_infos_app, true);
        super.onPause();
    }

    /**
     * The x position is recorded on down and compared on up, with deltaX = downX - upX. For
     * example, down at 100 and up at 350 gives -250: the size is over 200 and the sign is
     * negative, so the screen is popped. Down at 350 and up at 100 gives +250, which does nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case (MotionEvent.ACTION_DOWN) :
                //swipe vers la droite pour revenir en arriere
                downX = event.getX();
                return false;
            case (MotionEvent.ACTION_UP) :
                upX = event.getX();
                float deltaX = downX - upX;
                Log.d("trace "+TAG, "up delta x : "+deltaX);
                // A negative delta means the finger moved right, and the 200 px threshold ignores
                // small movements.
                if (Math.abs(deltaX) > 200 && deltaX < 0) {
                    MainActivity.mainNavigation.popBackstack();
                    return true;
                }
                return false;
            default :
                return false;
        }
    }
}
