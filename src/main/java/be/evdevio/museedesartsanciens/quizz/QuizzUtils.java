/*
 * Runs the quiz over the museum tree. A dialog asks one artwork's question and reports the picked
 * index. The saved right and wrong id lists from DbUtils drive the scores and the quiz screen's
 * rows. Scores count only the artworks directly under a folder, while the quiz screen walks the
 * whole tree from the root and loads each folder again to reach its children. Nothing is cached:
 * every score or lookup reads the saved lists afresh.
 */
package be.evdevio.museedesartsanciens.quizz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.models.Answer;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.Folder;
import be.evdevio.museedesartsanciens.models.Question;
import be.evdevio.museedesartsanciens.models.StructureItem;

import java.util.ArrayList;

/**
 * The quiz rules: asking a question, checking an answer, the saved results and the scores by
 * folder.
 */
public class QuizzUtils {

    /**
     * Callback of askQuizzQuestion: verify gets the confirmed index, or -1, together with the
     * question; cancel runs when the dialog is cancelled, as with back.
     */
    public interface QuizzQuestionListener {
        void onQuestionVerify(int answerIndex, Question question);
        void onQuestionCancel();
    }

    /**
     * Shows the question with its answers to pick one from. Confirming gives the picked index, or
     * -1 when none was picked; checkedAnswer is the one selected at first (null for none).
     */
    public static void askQuizzQuestion(Context context, final Question question, Integer checkedAnswer, final QuizzQuestionListener listener) {
        // A one-element array lets the dialog's listeners change the choice. Clicking an item only
        // records it; the OK button reports it.
        final int[] picked = {checkedAnswer == null ? -1 : checkedAnswer};
        // A question with no answer list gets an empty list of choices.
        String[] titles = new String[question.answers == null ? 0 : question.answers.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = question.answers.get(i).title;
        }
        new AlertDialog.Builder(context)
                .setTitle(question.intitule)
                .setSingleChoiceItems(titles, picked[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picked[0] = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onQuestionVerify(picked[0], question);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onQuestionCancel();
                    }
                })
                .show();
    }

    public static boolean verifyResponse(int index, Question question) {
        // The index must lie within the answers, so the -1 of an empty choice has to be handled
        // before this is called.
        return question.answers.get(index).correct;
    }

    public static String getCorrectAnswerString(Question question) {
        String res = "";
        for (Answer answer : question.answers) {
            // Joins the titles of every correct answer with ", ": answers A (correct), B and C
            // (correct) give "A, C". When no answer is correct the result is "".
            if (answer.correct) res += (res.equals("") ? "" : ", ") + answer.title;
        }
        return res;
    }

    public static boolean isAnswerIdSavedInCorrectAnswersIds(String id) {
        return DbUtils.getCorrectAnswersIds().contains(id);
    }

    public static boolean isAnswerIdSavedInWrongAnswersIds(String id) {
        return DbUtils.getWrongAnswersIds().contains(id);
    }

    public static void resetQuizzResponses() {
        // Emptying both lists sets every folder's score back to 0 over its question count.
        DbUtils.saveCorrectAnswersIds(new ArrayList<String>());
        DbUtils.saveWrongAnswersIds(new ArrayList<String>());
    }

    public static boolean folderHasQuestion(StructureItem item) {
        return !getQuestions(item).isEmpty();
    }

    /** "right/total" over the questions of the folder's artworks. */
    public static String getFolderScore(StructureItem item) {
        return getFolderCount(item, DbUtils.getCorrectAnswersIds());
    }

    /** "wrong/total" over the questions of the folder's artworks. */
    public static String getFolderWrongScore(StructureItem item) {
        return getFolderCount(item, DbUtils.getWrongAnswersIds());
    }

    private static String getFolderCount(StructureItem item, ArrayList<String> savedIds) {
        ArrayList<Question> questions = getQuestions(item);
        int count = 0;
        for (Question question : questions) {
            // Counting walks the folder's questions, so duplicate or foreign ids in the saved list
            // add nothing. With two questions of which one is saved, the result is "1/2".
            if (savedIds.contains(question.questionId)) count++;
        }
        return count + "/" + questions.size();
    }

    /**
     * The quiz screen's list: in the tree's order, a header for each node whose artworks hold
     * questions, and under the header of openFolderId the artworks that hold them.
     */
    public static ArrayList<StructureItem> getQuizzResults(String openFolderId) {
        ArrayList<StructureItem> results = new ArrayList<>();
        addQuizzResults(DbModelsFactory.getStructureItem(MainActivity.APP_NID), openFolderId, results);
        return results;
    }

    private static void addQuizzResults(StructureItem item, String openFolderId, ArrayList<StructureItem> results) {
        // A missing node, or one with no children, ends that branch: it gets no header and is not
        // descended into.
        if (item == null || item.structureItems == null) return;
        if (folderHasQuestion(item)) {
            results.add(item);
            // Artwork rows follow the header only for the open folder, so opening another folder
            // hides the rows of the one opened before.
            if (item.itemId.equals(openFolderId)) {
                for (StructureItem child : item.structureItems) {
                    if (child instanceof Art && ((Art) child).question != null) results.add(child);
                }
            }
        }
        // Children read from a parent are shallow: each folder is loaded again with its own.
        for (StructureItem child : item.structureItems) {
            // Folder ids must be numeric strings for Integer.valueOf. The recursion is
            // depth-first, so a folder's header and artworks come before those of its subfolders.
            // For example, if the root holds Paintings (open, with two questioned artworks) and
            // Sculptures, the list reads Paintings, its two artworks, then Sculptures.
            if (child instanceof Folder) addQuizzResults(DbModelsFactory.getStructureItem(Integer.valueOf(child.itemId)), openFolderId, results);
        }
    }

    private static ArrayList<Question> getQuestions(StructureItem item) {
        ArrayList<Question> questions = new ArrayList<>();
        if (item != null && item.structureItems != null) {
            for (StructureItem child : item.structureItems) {
                if (child instanceof Art && ((Art) child).question != null) questions.add(((Art) child).question);
            }
        }
        return questions;
    }
}
