/*
 * Builds the museum information screen at runtime. onCreateView reads address, phone, mail and
 * website values from DbModelsFactory and, for each non-empty one, appends a label, text or button
 * to the fieldsContainer layout in that order. The phone, mail and website buttons hand off to
 * other apps through dial, send and view intents. onResume and onPause set up the action bar
 * through MainActivity.mainNavigation and disable this screen's menu item only while it is
 * resumed. onTouch turns a long left-to-right swipe into back navigation.
 */
package be.evdevio.museedesartsanciens.infos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

public class InfosMuseumFragment extends BaseFragment implements View.OnTouchListener{
    public static String TAG = "InfosMuseumFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the inherited view field because onResume later attaches
        // the swipe listener to it.
        view = inflater.inflate(R.layout.fragment_infos_museum, container, false);
        LinearLayout linearLayout = view.findViewById(R.id.fieldsContainer);


        String address = DbModelsFactory.getInfosAddress();

        // Null and empty both skip the whole address block, so neither a lone label nor an empty
        // text view is added.
        if(null != address && !address.equals("")) {
            // The two trailing line breaks leave a gap between the address and the contact section
            // below it.
            address = address + "\n\n";
            TextView label = new TextView(getContext());
            String labelAdd = getResources().getString(R.string.label_address)+ " :";
            label.setTextSize(20);
            label.setText(labelAdd);
            label.setTextColor(getResources().getColor(R.color.colorAccent));
            linearLayout.addView(label);
            TextView tv = new TextView(getContext());
            tv.setText(address);
            linearLayout.addView(tv);
        }

        // Captured once here and reused by the click handlers below; they fall back to
        // getContext() at click time only if this was null.
        Context context = this.getContext();
        String phone = DbModelsFactory.getInfosPhone();
        String mail = DbModelsFactory.getInfosMail();

        // The contact label appears when at least one of phone or mail is non-empty; each button
        // below is then added only for its own non-empty value.
        if((null != phone && !phone.equals("")) || (null != mail && !mail.equals(""))) {

            TextView labelTv = new TextView(context);
            String label = getResources().getString(R.string.label_contact) + " :";
            labelTv.setText(label);
            labelTv.setTextColor(getResources().getColor(R.color.colorAccent));
            labelTv.setTextSize(20);
            linearLayout.addView(labelTv);

            if (null != phone && !phone.equals("")) {
                Button button = new Button(getContext());
                button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                button.setTextColor(getResources().getColor(R.color.white));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels: 10 above and 20 below each contact button.
                layoutParams.setMargins(0, 10, 0, 20);
                button.setLayoutParams(layoutParams);
                button.setText(phone);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_DIAL opens the dialer with the tel: URI filled in and leaves
                        // placing the call to the user.
                        Intent intentDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        if (null != context) {
                            // resolveActivity returns null when no installed app handles the
                            // intent; checking first avoids the ActivityNotFoundException
                            // startActivity would throw, and the user gets a message instead.
                            if (context.getPackageManager() != null && intentDial.resolveActivity(context.getPackageManager()) != null) {
                                InfosMuseumFragment.this.startActivity(intentDial);
                            } else {
                                Messages.showMessage(context, "Action impossible", "Appels impossibles depuis votre appareil.");
                            }
                        } else {
                            Messages.showMessage(InfosMuseumFragment.this.getContext(), "Action impossible", "Appels impossibles depuis votre appareil.");
                        }
                    }
                });
                linearLayout.addView(button);
            }

            if (null != mail && !mail.equals("")) {
                Button button = new Button(getContext());
                button.setText(label);
                button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                button.setTextColor(getResources().getColor(R.color.white));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 10, 0, 20);
                button.setLayoutParams(layoutParams);

                button.setText(mail);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_SEND with EXTRA_EMAIL as a one-element array sets the recipient,
                        // and the chooser lets the user pick the sending app.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{mail});
                        try {
                            InfosMuseumFragment.this.startActivity(Intent.createChooser(intent, "Sélectionnez une application pour envoyer le mail."));
                        }
                        catch (ActivityNotFoundException ex) {
                            // Unlike the dial and website buttons, a failure here is only logged,
                            // with no message to the user.
                            Log.e("trace "+TAG, "Création du chooser pour email impossible.");
                        }

                    }
                });
                linearLayout.addView(button);
            }
        }

        final String webUrlStr = DbModelsFactory.getInfosWebsiteUrl();
        Log.d("trace "+TAG,"web url " + webUrlStr);
        if(null != webUrlStr && !webUrlStr.equals("")) {
            String webTitle = DbModelsFactory.getInfosWebsiteLabel();
            // An empty label falls back to showing the raw URL as the button text.
            if(webTitle.equals("")) webTitle = webUrlStr;
            Button button = new Button(getContext());

            button.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            button.setTextColor(getResources().getColor(R.color.white));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The larger 80-pixel top margin sets the website button apart from the contact
            // buttons above.
            layoutParams.setMargins(0, 80, 0, 40);
            button.setLayoutParams(layoutParams);
            button.setText(webTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                    // Uri.parse does not validate the string; the resolveActivity check below
                    // decides whether any app can open it.
                    intentBrowser.setData(Uri.parse(webUrlStr));
                    if (null != context) {
                        if (context.getPackageManager() != null && intentBrowser.resolveActivity(context.getPackageManager()) != null) {
                            InfosMuseumFragment.this.startActivity(intentBrowser);
                        } else {
                            Messages.showMessage(context, "Action impossible", "Aucun navigateur disponible.");
                        }
                    } else {
                        Messages.showMessage(InfosMuseumFragment.this.getContext(), "Action impossible", "Aucun navigateur disponible.");
                    }
                }
            });
            linearLayout.addView(button);
        }


        return view;
    }

    /**
     * The infos_museum menu item stays disabled while this screen is resumed, and onPause
     * re-enables it. The touch listener is attached here, after onCreateView has set view.
     */
    @Override
    public void onResume() {
        MainActivity.mainNavigation.setActionBarTitle(getResources().getString(R.string.action_infos_museum));
        MainActivity.mainNavigation.showBackArrow(true);
        MainActivity.mainNavigation.enableMenuItem(R.id.infos_museum,false);
        view.setOnTouchListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        MainActivity.mainNavigation.enableMenuItem(R.id.infos_museum,true);
        super.onPause();
    }

    /**
     * downX is recorded on ACTION_DOWN and compared on ACTION_UP. deltaX = downX - upX is negative
     * for a rightward move. For example, down at 100 and up at 400 gives -300, beyond the
     * 200-pixel threshold, so the back stack is popped and the event consumed. Up at 250 gives
     * -150, which does nothing. Right-to-left swipes are ignored.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                return false;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                float deltaX = downX - upX;

                if (Math.abs(deltaX) > 200) {
                    if (deltaX < 0) {
                        // left to right swipe
                        MainActivity.mainNavigation.popBackstack();
                        return true;
                    }
                }

                return false;
            }
        }
        // Other actions, such as ACTION_MOVE, are not consumed.
        return false;
    }
}
