/*
 * Shows one art item according to its type: text as HTML in a web view with an optional image,
 * audio with an image and a MediaPlayer driven by a MediaController, or video handed to an outside
 * player by an intent. onCreateView binds the views once. Each onResume reloads the item by its
 * id, sets up the matching layout and registers this fragment as touch listener, and onPause
 * removes the listeners and releases the player. The fragment is also the controller's
 * MediaPlayerControl, forwarding to mediaPlayer, and onPrepared starts playback and attaches the
 * controller. A long rightward swipe goes back, and a short touch shows the controller.
 */
package be.evdevio.museedesartsanciens.arts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.IOException;

public class ArtFragment extends BaseFragment implements View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    public static String TAG = "ArtFragment";
    private WebView webView;
    private ProgressBar artProgressBar;
    private ScrollView audioImageContainer;
    private ScrollView audioImageContainerNet;
    private LinearLayout audioLayout;
    private LinearLayout videoLayout;
    private NetworkImageView imageViewAudioNet;
    private NetworkImageView imageViewTextNet;
    private ImageView imageViewAudio;
    private ImageView imageViewText;
    private SurfaceView surfaceView;

    private ScrollView textLayout;

    //audio
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private Handler handler;
    /**
     * Set on the first video launch and not cleared anywhere in this class, so later resumes of
     * the same fragment instance skip the intent.
     */
    private boolean videoStarted;

    public ArtFragment() {
        super();
    }

    @Override
    public void onResume() {
        // The item is read again on every resume, so the screen reflects the stored state each
        // time it comes to the front.
        structureItem = DbModelsFactory.getStructureItem(structureItemId);
        if (structureItem != null) {
            MainActivity.mainNavigation.setActionBarTitle(structureItem.name);
            MainActivity.mainNavigation.showBackArrow(true);
            // The item for this id must be an Art; the cast is unconditional.
            Art art = (Art) structureItem;
            switch (art.type) {
                case TEXT:
                    setupTypeText();
                    webView.setOnTouchListener(this);
                    break;
                case AUDIO:
                    setupTypeAudio();
                    audioImageContainer.setOnTouchListener(this);
                    audioImageContainerNet.setOnTouchListener(this);
                    break;
                case VIDEO:
                    setupTypeVideo();
                    videoLayout.setOnTouchListener(this);
                    break;
                default:
                    break;
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // All four listeners are cleared whatever type set one, since only one of them was
        // registered in onResume.
        this.webView.setOnTouchListener(null);
        this.audioImageContainer.setOnTouchListener(null);
        this.audioImageContainerNet.setOnTouchListener(null);
        this.videoLayout.setOnTouchListener(null);
        // The player is stopped and released here, and a resume builds a new one in
        // setupMediaPlayer.
        releaseMediaPlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // After onPause this finds mediaPlayer already null and only hides the controller again.
        releaseMediaPlayer();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The view fields bound here are used by onResume and onPause, which the lifecycle runs
        // only after this method.
        view = inflater.inflate(R.layout.fragment_art, container, false);
        this.artProgressBar = view.findViewById(R.id.artProgressBar);
        this.webView = view.findViewById(R.id.webView);

        this.audioLayout = view.findViewById(R.id.audioLayout);
        this.audioImageContainer = view.findViewById(R.id.audioImageContainer);
        this.audioImageContainerNet = view.findViewById(R.id.audioImageContainerNet);
        this.imageViewAudioNet = view.findViewById(R.id.imageViewAudioNet);
        this.imageViewTextNet = view.findViewById(R.id.imageViewTextNet);
        this.imageViewAudio = view.findViewById(R.id.imageViewAudio);
        this.imageViewText = view.findViewById(R.id.imageViewText);

        this.videoLayout = view.findViewById(R.id.videoLayout);
        this.surfaceView = view.findViewById(R.id.surfaceview);

        this.textLayout = view.findViewById(R.id.textLayout);
        return view;
    }

    private void setupTypeText() {
        this.videoLayout.setVisibility(View.GONE);
        this.artProgressBar.setVisibility(View.GONE);
        this.audioLayout.setVisibility(View.GONE);

        this.textLayout.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.VISIBLE);
        final Context context = this.getContext();

        if (structureItem != null && structureItem instanceof Art) {
            final Art art = (Art) structureItem;
            if(art.imageUrl != null) {
                // The stored image file is preferred; the network is used only when no file exists
                // and a connection is present.
                File localImageFile = DbUtils.getLocalFileFromUrl(art.imageUrl);
                if(localImageFile != null) {
                    imageViewTextNet.setVisibility(View.GONE);
                    Drawable d = Drawable.createFromPath(localImageFile.toString());
                    imageViewText.setImageDrawable(d);
                    imageViewText.setVisibility(View.VISIBLE);
                    this.artProgressBar.setVisibility(View.GONE);
                    Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    imageViewText.startAnimation(fadeIn);
                } else if (NetworkManager.checkInternet(view.getContext())) {
                    imageViewText.setVisibility(View.GONE);
                    if (art.imageUrl != null) {
                        // The loader first fetches the bitmap; only on success is the
                        // NetworkImageView given the same URL, followed by the fade-in.
                        NetworkManager.getImageLoader().get(art.imageUrl, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                // Volley can call onResponse at once with a null bitmap before the
                                // download ends, so only a call carrying a bitmap updates the
                                // screen.
                                if (response.getBitmap() != null) {

                                    imageViewTextNet.setImageUrl(art.imageUrl, NetworkManager.getImageLoader());
                                    artProgressBar.setVisibility(View.GONE);
                                    Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                    imageViewTextNet.startAnimation(fadeIn);

                                    audioLayout.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("trace " + TAG, "image not loaded : " + error.toString());
                            }
                        });
                        imageViewAudioNet.setVisibility(View.VISIBLE);
                        audioImageContainerNet.setVisibility(View.VISIBLE);
                    } else {
                        this.artProgressBar.setVisibility(View.GONE);
                    }
                } else {
                    this.artProgressBar.setVisibility(View.GONE);
                }
            }
            this.webView.setBackgroundColor(Color.TRANSPARENT);

            this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            // The item text is loaded as HTML, with the UTF-8 charset given in both the MIME type
            // and the encoding.
            this.webView.loadData(art.text, "text/html; charset=utf-8", "UTF-8");

        } else {
            Log.e("trace " + TAG, "Art obj not found");
        }
    }

    private void setupTypeAudio() {
        this.videoLayout.setVisibility(View.GONE);
        // The progress bar stays up until an image is shown, the network image fails, or no image
        // can be fetched.
        this.artProgressBar.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.GONE);
        this.audioLayout.setVisibility(View.GONE);
        this.textLayout.setVisibility(View.GONE);
        final Context context = this.getContext();
        if (structureItem != null && structureItem instanceof Art) {
            final Art art = (Art) structureItem;

            File localImageFile = DbUtils.getLocalFileFromUrl(art.imageUrl);
            if (localImageFile != null) {
                this.imageViewAudioNet.setVisibility(View.GONE);
                this.audioImageContainerNet.setVisibility(View.GONE);

                Drawable d = Drawable.createFromPath(localImageFile.toString());
                imageViewAudio.setImageDrawable(d);
                this.audioImageContainer.setVisibility(View.VISIBLE);
                imageViewAudio.setVisibility(View.VISIBLE);
                this.artProgressBar.setVisibility(View.GONE);
                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                imageViewAudio.startAnimation(fadeIn);

                // The audio controls appear once an image is on screen, or once the network image
                // has failed.
                audioLayout.setVisibility(View.VISIBLE);

            } else if (NetworkManager.checkInternet(view.getContext())) {
                this.imageViewAudio.setVisibility(View.GONE);
                this.audioImageContainer.setVisibility(View.GONE);

                if (art.imageUrl != null) {
                    NetworkManager.getImageLoader().get(art.imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                imageViewAudioNet.setImageUrl(art.imageUrl, NetworkManager.getImageLoader());
                                artProgressBar.setVisibility(View.GONE);
                                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                imageViewAudioNet.startAnimation(fadeIn);
                                audioLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("trace " + TAG, "image not loaded : " + error.toString());
                            artProgressBar.setVisibility(View.GONE);
                            audioLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    imageViewAudioNet.setVisibility(View.VISIBLE);
                    audioImageContainerNet.setVisibility(View.VISIBLE);
                } else {
                    this.artProgressBar.setVisibility(View.GONE);
                    // No image URL while online: the progress bar is dropped and the user is told
                    // there is no image file.
                    Messages.showMessage(view.getContext(), view.getResources().getString(R.string.no_image_file), "");
                }
            } else {
                this.artProgressBar.setVisibility(View.GONE);
                Toast.makeText(view.getContext(), view.getResources().getString(R.string.media_anavailable), Toast.LENGTH_SHORT).show();
            }

            // The audio source is resolved on its own after the image: local file path first, then
            // the URL if online, else a message.
            File audioFile = DbUtils.getLocalFileFromUrl(art.audioUrl);
            if (audioFile != null) {
                String path = audioFile.toString();
                setupMediaPlayer(path, false);
            } else if (art.audioUrl != null) {
                if (NetworkManager.checkInternet(view.getContext())) {
                    setupMediaPlayer(art.audioUrl, false);
                } else {
                    Toast.makeText(view.getContext(), view.getResources().getString(R.string.media_anavailable), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(view.getContext(), view.getResources().getString(R.string.no_audio_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupTypeVideo() {
        this.artProgressBar.setVisibility(View.GONE);
        this.audioLayout.setVisibility(View.GONE);
        this.webView.setVisibility(View.GONE);
        this.videoLayout.setVisibility(View.VISIBLE);

        if (NetworkManager.checkInternet(view.getContext())) {
            // Back from the player, this screen shows again and the video is not relaunched.
            if (videoStarted) return;
            videoStarted = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The video URL is handed to any installed app that handles ACTION_VIEW for the MIME
            // type "video/m4v".
            intent.setDataAndType(Uri.parse(((Art) structureItem).videoUrl), "video/m4v");
            startActivity(intent);
        } else {
            Toast.makeText(view.getContext(), view.getResources().getString(R.string.media_anavailable), Toast.LENGTH_SHORT).show();
        }
    }

// swipe to come back
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a press and a release are handled; ACTION_DOWN returns false so the touched view
        // still receives the gesture.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                return false;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                // Example: down at 100 and up at 400 gives deltaX -300, past 200 and negative, so
                // the back stack is popped. Down at 400 and up at 100 gives +300, which does
                // nothing. A 50-pixel move shows the controller.
                float deltaX = downX - upX;
                if (Math.abs(deltaX) > 200) {
                    // swipe to the right
                    if (deltaX < 0) {
                        MainActivity.mainNavigation.popBackstack();
                        return true;
                    }
                } else {
                    // We are showing the MediaController
                    if(mediaController != null) {
                        mediaController.show();
                    }
                }
                return false;
            }
        }

        // Moves, cancels and other actions pass through unhandled.
        return false;
    }

// Audio player
    private void setupMediaPlayer(String path, boolean headphoneCase) {
        // Each call builds a new player and controller; onPause has released the previous player.
        mediaPlayer = new MediaPlayer();
        // The handler is bound to the thread running setup, the main thread through onResume, and
        // onPrepared posts to it.
        handler = new Handler();
        mediaPlayer.setOnPreparedListener(this);
        // A source that fails while preparing is reported here, not in the catch below, and is told
        // to the user the same way.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(view.getContext(), view.getResources().getString(R.string.media_anavailable), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        this.mediaController = new MediaController(getContext());
        if (!headphoneCase) {
            // Every call shown passes false, so the stream type is always set to music here.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            this.mediaPlayer.setDataSource(path);
            // prepareAsync() returns at once, so a streamed URL buffers without holding the screen;
            // onPrepared starts the player.
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failed source is told to the user; the player then stays unprepared and the
            // controller is never attached.
            e.printStackTrace();
            Toast.makeText(view.getContext(), view.getResources().getString(R.string.media_anavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseMediaPlayer() {
        // The controller is hidden before the player goes away so it does not keep a released
        // player on screen.
        if (mediaController != null) mediaController.hide();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Clearing the field makes start and pause skip a released player and makes a second
            // release a no-op.
            mediaPlayer = null;
        }
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        // This and the next three methods are called by the MediaController, which is attached
        // only in onPrepared, while mediaPlayer holds the prepared player.
        return this.mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        this.mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reporting 0 leaves the controller's buffered-progress mark empty.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player passed in is the one built in setupMediaPlayer, so starting it here begins
        // playback as soon as preparing ends.
        mediaPlayer.start();
        mediaController.setMediaPlayer(this);
        // Anchored to the audio layout, so the controls appear over the audio area.
        mediaController.setAnchorView(audioLayout);

        // Enabling and showing run as a posted task after this callback returns, once the player
        // and anchor are set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }
}
