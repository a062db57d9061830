/*
 * Shows the child items of one folder as a list and handles taps on them: sub-folders and text or
 * audio art are reloaded by id from the "structure" JSON in tinydb and pushed as new screens,
 * while videos open in an external player. It also drives the quiz. The first time an instance
 * builds its view, it asks whether quizzes should be on if the folder holds a question. When the
 * user comes back from an opened art item, it asks that item's still-unanswered question. The
 * static lastSelectedIndex links these steps: onItemClick stores the opened row and onResume reads
 * it. Navigation goes through MainActivity.currentStructureItem and MainActivity.mainNavigation.
 */
package be.evdevio.museedesartsanciens.folder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.adapters.CustomListAdapter;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.enums.ArtType;
import be.evdevio.museedesartsanciens.enums.FragmentType;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.Folder;
import be.evdevio.museedesartsanciens.models.Question;
import be.evdevio.museedesartsanciens.models.StructureItem;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.quizz.QuizzUtils;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderFragment extends BaseFragment implements View.OnTouchListener, AdapterView.OnItemClickListener, QuizzUtils.QuizzQuestionListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Row position of the art item opened last, or -1 when no question is pending. It is static,
     * so it keeps its value while other screens are shown. onResume asks that row's question and
     * then resets it.
     */
    public static int lastSelectedIndex = -1;
    private ListView listView;
    private CustomListAdapter adapter;
    /**
     * An instance field that is cleared after the first prompt, so rebuilding the view of the same
     * instance does not ask again.
     */
    private boolean askForQuizActivation = true;

    /**
     * The activation dialog gets this fragment as both its click and cancel listener, so the
     * user's answer arrives in onClick or onCancel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_folder, container, false);
        // The folder is loaded by id only when no item was set beforehand.
        if (structureItem == null) structureItem = DbModelsFactory.getStructureItem(structureItemId);
        if (askForQuizActivation && QuizzUtils.folderHasQuestion(structureItem)) {
            String promptMessage = getContext().getResources().getString(R.string.quiz_in_list_enable_msg) + " \"" + structureItem.name + "\" ?";
            // The "activate" word is appended only when the default locale tag equals "nl"
            // exactly; every other tag uses promptMessage.
            String localizedPromptMessage = Locale.getDefault().toLanguageTag().equals("nl") ?
                    getContext().getResources().getString(R.string.quiz_in_list_enable_msg) + " \"" + structureItem.name + "\" " + getContext().getResources().getString(R.string.activate) + " ?"
                    : promptMessage;
            Messages.askBoolean(getContext(),
                    getContext().getResources().getString(R.string.quiz_in_list_enable_title),
                    localizedPromptMessage,
                    this,
                    this);
            askForQuizActivation = false;
        }

        return view;
    }

    /**
     * The adapter is rebuilt from the folder's children each time the screen becomes visible.
     * Then, if the user is returning from an art item, its question is asked while quizzes are
     * enabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The view field is set in onCreateView, which runs before onResume.
        listView = view.findViewById(R.id.listView);

        if (structureItem == null) structureItem = DbModelsFactory.getStructureItem(structureItemId);
        adapter = new CustomListAdapter(Objects.requireNonNull(getContext()), structureItem.structureItems);
        // Only the root folder shows the extra quiz cell. onItemClick treats a null item as a
        // request for the quiz settings.
        adapter.addQuizCell = structureItem.isRoot;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        listView.deferNotifyDataSetChanged();

        MainActivity.mainNavigation.setActionBarTitle(structureItem.name);
        MainActivity.mainNavigation.showBackArrow(!structureItem.isRoot);

        // The stored index is checked against the current list size: for example, index 5 with
        // only 4 children asks nothing.
        if (!DbUtils.isQuizzDisabled() && lastSelectedIndex > -1 && (structureItem != null && structureItem.structureItems != null && lastSelectedIndex < structureItem.structureItems.size())) {
            StructureItem lastSelectedItem = structureItem.structureItems.get(lastSelectedIndex);
            // This is an exact class match, so only plain Art rows qualify.
            if (lastSelectedItem.getClass() == Art.class) {
                Art art = (Art) lastSelectedItem;
                if (art.question != null) {
                    // Question ids saved in either the correct or the wrong list are never asked
                    // again.
                    if (
                            !QuizzUtils.isAnswerIdSavedInCorrectAnswersIds(art.question.questionId) &&
                                    !QuizzUtils.isAnswerIdSavedInWrongAnswersIds(art.question.questionId)
                    ) {
                        QuizzUtils.askQuizzQuestion(getContext(), art.question, null, this);
                        // The index is cleared only when the question is asked; otherwise it stays
                        // set for the next resume.
                        lastSelectedIndex = -1;
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The touch listener is detached while paused; onResume attaches it again.
        listView.setOnTouchListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped row fades from 30% to full opacity over 4 seconds as feedback.
        Animation animate = new AlphaAnimation(0.3f, 1.0f);
        animate.setDuration(4000);
        view.startAnimation(animate);

        StructureItem item = (StructureItem) adapter.getItem(i);
        if (item != null) {
            // The clicked item is set first; the folder and text/audio branches replace it with
            // the freshly loaded item before pushing.
            MainActivity.currentStructureItem = item;
            if (item.getClass() == Folder.class) {
                String structureJsonString = MainActivity.tinydb.getString("structure");
                try {
                    JSONObject allData = new JSONObject(structureJsonString);
                    StructureItem subFolder = DbModelsFactory.getStructureItem(Integer.valueOf(item.itemId), allData);
                    // When no item with that id exists in the JSON, nothing happens.
                    if (subFolder != null) {
                        MainActivity.currentStructureItem = subFolder;
                        MainActivity.mainNavigation.pushFragment(FragmentType.FOLDER, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (item.getClass() == Art.class) {
                Art art = (Art) item;
                if (art.type == ArtType.VIDEO) {
                    if (art.videoUrl != null) {
                        if (NetworkManager.checkInternet(view.getContext())) {
                            //opens the video in an external app able to play it
                            lastSelectedIndex = i;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(art.videoUrl), "video/*");
                            Activity activity = getActivity();
                            if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Messages.showMessage(getContext(), "The video can not be played", "Your device can not read this video");
                            }
                        } else {
                            Toast.makeText(view.getContext(), view.getResources().getString(R.string.media_anavailable), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Without a video URL there is no return trip to trigger onResume, so the
                        // question is asked right away.
                        Toast.makeText(view.getContext(), "Media file is missing", Toast.LENGTH_SHORT).show();
                        if (!DbUtils.isQuizzDisabled() && art.question != null &&
                                !QuizzUtils.isAnswerIdSavedInCorrectAnswersIds(art.question.questionId) &&
                                !QuizzUtils.isAnswerIdSavedInWrongAnswersIds(art.question.questionId)) {
                            QuizzUtils.askQuizzQuestion(getContext(), art.question, null, this);
                            lastSelectedIndex = -1;
                        }
                    }
                } else if (art.type == ArtType.AUDIO || art.type == ArtType.TEXT) {
                    String structureJsonString = MainActivity.tinydb.getString("structure");
                    try {
                        JSONObject allData = new JSONObject(structureJsonString);
                        StructureItem structureItem = DbModelsFactory.getStructureItem(Integer.valueOf(item.itemId), allData);
                        if (structureItem != null) {
                            // The row is stored only when the art item was found, so its question
                            // follows when the art screen is closed.
                            lastSelectedIndex = i;
                            MainActivity.currentStructureItem = structureItem;
                            MainActivity.mainNavigation.pushFragment(FragmentType.ART, true);
                        } else {
                            Log.e("trace " + TAG, "no structure item");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A null item is the quiz cell.
            MainActivity.mainNavigation.pushFragment(FragmentType.QUIZZ_SETTINGS, true);
            lastSelectedIndex = -1;
        }
    }

    @Override
    public void onQuestionCancel() {
        Log.d("trace " + TAG, "cancelled question");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("trace " + TAG, "CANCELED");
    }

    /**
     * Positive enables quizzes and negative disables them; any other button leaves the setting as
     * it was. The list is then refreshed, which relies on onResume having created the adapter.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DbUtils.setQuizzDisabled(false);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                DbUtils.setQuizzDisabled(true);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog reports an index of -1 when no answer was chosen. Otherwise the question id goes
     * into the correct or wrong list, which stops it from being asked again, and the result is
     * shown.
     */
    @Override
    public void onQuestionVerify(int answerIndex, Question question) {
        if (answerIndex > -1) {
            if (QuizzUtils.verifyResponse(answerIndex, question)) {
                DbUtils.addCorrectAnswerId(question.questionId);
                String message = "\n" + question.intitule + "\n\n" + "\"" + question.answers.get(answerIndex).title + "\"";
                Messages.showMessage(getContext(), getResources().getString(R.string.wrightResponse), message);
            } else {
                DbUtils.addWrongAnswerId(question.questionId);
                String message = "\n" + question.intitule + "\n\n" + getResources().getString(R.string.wrightResponseIs) + "\n\"" + QuizzUtils.getCorrectAnswerString(question) + "\"";
                Messages.showMessage(getContext(), getResources().getString(R.string.wrongResponse), message);
            }
            adapter.notifyDataSetChanged();
        } else {
            // With no answer chosen, the same question is shown again until one is picked.
            QuizzUtils.askQuizzQuestion(getContext(), question, null, this);
        }
    }

    /**
     * Returning false leaves scrolling and clicks to the ListView itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
