/*
 * Screen for quiz settings and results: a switch stores whether the quiz is disabled, a button
 * clears saved answers after a confirmation, and a list shows results grouped by folder. Clicking
 * a header toggles the expanded folder, which is kept in openFolderId and passed to
 * QuizzUtils.getQuizzResults to rebuild the list. Clicking an answered Art shows its result;
 * otherwise the question is asked, and the answer comes back through onQuestionVerify, which
 * stores it in DbUtils and redraws the list.
 */
package be.evdevio.museedesartsanciens.quizz;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.models.ApplicationNode;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.Folder;
import be.evdevio.museedesartsanciens.models.Question;
import be.evdevio.museedesartsanciens.models.StructureItem;
import be.evdevio.museedesartsanciens.utils.BaseFragment;
import be.evdevio.museedesartsanciens.utils.Messages;

import java.util.ArrayList;

public class QuizzSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, QuizzUtils.QuizzQuestionListener {

    private static String TAG = "QuizzSettingsFragment";
    private ListView resultsListView;
    private QuizzResultsAdapter resultsAdapter;
    /**
     * Id of the expanded folder. It returns to its initial value when the open folder is clicked
     * again, and every rebuild of the list passes it.
     */
    private String openFolderId = "";

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.mainNavigation.setActionBarTitle(getResources().getString(R.string.quizz));
        MainActivity.mainNavigation.showBackArrow(true);

        // The settings menu entry stays disabled while this screen is shown; onPause turns it back
        // on.
        MainActivity.mainNavigation.enableMenuItem(R.id.quizz_settings, false);

    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity.mainNavigation.enableMenuItem(R.id.quizz_settings, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate layout
        view = inflater.inflate(R.layout.fragment_quizz_settings, container, false);

        //enable quizz switch
        Switch enableQuizzSwitch = view.findViewById(R.id.enableQuizzSwitch);
        // The switch shows "enabled" while DbUtils stores "disabled", hence the negation. The
        // state is set before the listener is attached, so this initial value is not written back.
        enableQuizzSwitch.setChecked(!DbUtils.isQuizzDisabled());
        enableQuizzSwitch.setOnCheckedChangeListener(this);

        //reset responses button
        Button resetResponsesBtn = view.findViewById(R.id.resetQuizzBtn);
        resetResponsesBtn.setOnClickListener(this);




        //list view
        resultsListView = view.findViewById(R.id.resultsListView);


        // The list starts with no folder open, matching the initial value of openFolderId.
        ArrayList<StructureItem> dataSet = QuizzUtils.getQuizzResults("");


        // An empty result only shows a notice; the adapter is still attached with the empty list.
        if (dataSet.size() <= 0) {
            //no quizz available
            Messages.showMessage(getContext(), getContext().getResources().getString(R.string.quiz_no_quiz_available), "");

        }


        resultsAdapter = new QuizzResultsAdapter(view.getContext(), dataSet);

        resultsListView.setOnItemClickListener(this);

        //set list view adapter
        resultsListView.setAdapter(resultsAdapter);


        return view;
    }


    // 1. OnClickListener ======================================================================================================================================

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.resetQuizzBtn) {

            Messages.askBoolean(getContext(), getResources().getString(R.string.quizz_settings_reset), getResources().getString(R.string.quizz_settings_reset_responses) + "?", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        //reset responses
                        QuizzUtils.resetQuizzResponses();
                        // The list is rebuilt with openFolderId, so the folder that was open
                        // before the reset stays open.
                        ArrayList<StructureItem> dataSet = QuizzUtils.getQuizzResults(openFolderId);
                        resultsAdapter.setDataSet(dataSet);
                        resultsAdapter.notifyDataSetChanged();

                    }

                }
            }, null);
        }
    }


    // 2. OnCheckedChangeListener ======================================================================================================================================

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


        if (buttonView.getId() == R.id.enableQuizzSwitch) {

            //save in db
            DbUtils.setQuizzDisabled(!isChecked);

        }


    }

    // fades the clicked cell from light gray back to its background color
    private void cellRollover(final View view) {

        final int endColor = ContextCompat.getColor(view.getContext(), R.color.light_gray);
        // A fade still running on this cell is ended first, so the colour read below is its own.
        if (view.getTag() instanceof ValueAnimator && ((ValueAnimator) view.getTag()).isRunning()) ((ValueAnimator) view.getTag()).end();
        // The cast relies on the background being a ColorDrawable, which is what
        // setBackgroundColor in the adapter and in this fade produces.
        final int startColor = ((ColorDrawable) view.getBackground()).getColor();

        // Animates from light gray back to the cell's own colour over 250 ms, so the cell flashes
        // gray and then returns to its background.
        ValueAnimator colorFade = ValueAnimator.ofObject(new ArgbEvaluator(), endColor, startColor);
        colorFade.setDuration(250);
        colorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });

        // Stored on the view so that a later click on this cell can end this fade before reading
        // the colour.
        view.setTag(colorFade);
        colorFade.start();

    }


    // 3. OnItemClickListener ======================================================================================================================================

    @Override
    public void onItemClick(final AdapterView<?> adapter, View clickedView, int position, long id) {

        cellRollover(clickedView);

        Object clickedItem = adapter.getItemAtPosition(position);

        if (clickedItem instanceof Folder || clickedItem instanceof ApplicationNode) {

            StructureItem item = (StructureItem) clickedItem;

            // Clicking the open folder closes it and clicking another one replaces it: with "A"
            // open, clicking "B" opens "B", and clicking "A" again closes "A".
            if (item.itemId.equals(this.openFolderId)) {
                this.openFolderId = "";
            }
            else {
                this.openFolderId = item.itemId;
            }

            resultsAdapter.setDataSet(QuizzUtils.getQuizzResults(this.openFolderId));
            resultsAdapter.notifyDataSetChanged();

        }
        else if (clickedItem instanceof Art) {

            Art item = (Art) clickedItem;

            if (item.question !=  null) {


                boolean isAlreadyCorrect = QuizzUtils.isAnswerIdSavedInCorrectAnswersIds(item.question.questionId);
                boolean isAlreadyWrong = QuizzUtils.isAnswerIdSavedInWrongAnswersIds(item.question.questionId);


                // An already answered question is not asked again; its result is shown instead,
                // and the correct answer is quoted in both cases.
                if (isAlreadyCorrect || isAlreadyWrong) {

                    if (isAlreadyCorrect) {
                        String msg = "\n" + item.question.intitule + "\n\n\"" + QuizzUtils.getCorrectAnswerString(item.question) + "\"";
                        Messages.showMessage(getContext(), getResources().getString(R.string.wrightResponse), msg);
                    }
                    else {
                        String msg = "\n" + item.question.intitule + "\n\n" + getResources().getString(R.string.wrightResponseIs) + "\n" + "\"" + QuizzUtils.getCorrectAnswerString(item.question) + "\"";
                        Messages.showMessage(getContext(), getResources().getString(R.string.wrongResponse), msg);
                    }

                }
                else {

                    // This fragment is the listener, so the answer arrives in onQuestionVerify or
                    // onQuestionCancel.
                    QuizzUtils.askQuizzQuestion(getContext(), item.question, null, this);

                }
            }



        }



    }


    // 4. QuizzQuestionListener ==================================================================================================================

    @Override
    public void onQuestionVerify(int selectedAnswer, Question question) {

        // A negative index means no answer was selected, so the same question is asked again.
        if (selectedAnswer > -1) {

            if (QuizzUtils.verifyResponse(selectedAnswer, question)) {

                //save as correct
                DbUtils.addCorrectAnswerId(question.questionId);

                //notify user
                String msg = "\n" + question.intitule + "\n\n\"" + question.answers.get(selectedAnswer).title + "\"";
                Messages.showMessage(getContext(), getResources().getString(R.string.wrightResponse), msg);
            }
            else {

                //save as wrong
                DbUtils.addWrongAnswerId(question.questionId);

                //notify user
                String msg = "\n" + question.intitule + "\n\n" + getResources().getString(R.string.wrightResponseIs) + "\n" + "\"" + QuizzUtils.getCorrectAnswerString(question) + "\"";
                Messages.showMessage(getContext(), getResources().getString(R.string.wrongResponse), msg);
            }

            // Only a redraw is needed, because the adapter recomputes scores and colours through
            // QuizzUtils in getView; the data set is not rebuilt here.
            resultsAdapter.notifyDataSetChanged();

        }
        else {

            QuizzUtils.askQuizzQuestion(getContext(), question, null, this);
        }


    }

    /**
     * Cancelling leaves the saved answers and the list unchanged.
     */
    @Override
    public void onQuestionCancel() {

    }


}
