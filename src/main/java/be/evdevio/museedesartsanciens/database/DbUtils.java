/*
 * Persists app state in MainActivity.tinydb: a record of downloaded files and the quiz progress.
 * Downloaded files are tracked as two string lists, source URLs and local paths, kept
 * index-aligned so entry i of one pairs with entry i of the other. Quiz answer ids are kept in
 * separate correct and wrong lists, updated by reading the list, appending and writing it back
 * whole, plus a flag that disables the quiz.
 */
package be.evdevio.museedesartsanciens.database;

import android.util.Log;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.quizz.QuizzUtils;

import java.io.File;
import java.util.ArrayList;

public class DbUtils {
    public static String TAG = "DbUtils";

    private static String QUIZZ_WRONG_ANSWERS_IDS_KEY = "quizzWrongAnswers";
    private static String QUIZZ_CORRECT_ANSWERS_IDS_KEY = "quizzCorrectAnswers";
    private static String QUIZZ_DISABLED_KEY = "quizzDisabled";


    /* ------------- FILES -------------*/
    private static ArrayList<String> getSavedFilesUrl(){
        return MainActivity.tinydb.getListString("savedFilesUrls");
    }

    public static ArrayList<String> getSavedFilesLocalPaths(){
        return MainActivity.tinydb.getListString("savedFilesLocalPath");
    }

    /**
     * Appends to both lists in the same call so their indexes stay aligned; an URL saved twice is
     * not deduplicated and lookups return its first entry.
     */
    public static void saveLocalFilePath(String filesUrl, String localFilePath){
        ArrayList<String> savedFilesUrl = getSavedFilesUrl();
        ArrayList<String> savedFilesLocalPath = getSavedFilesLocalPaths();
        savedFilesUrl.add(filesUrl);
        savedFilesLocalPath.add(localFilePath);
        MainActivity.tinydb.putListString("savedFilesUrls",savedFilesUrl);
        MainActivity.tinydb.putListString("savedFilesLocalPath",savedFilesLocalPath);
    }

    public static void clearSavedFiles(){
        ArrayList<String> savedFilesLocalPath = getSavedFilesLocalPaths();
        for (int i = 0; i < savedFilesLocalPath.size(); i++) {
            File file  = new File(savedFilesLocalPath.get(i));
            // A failed delete is only not logged; both lists are still emptied below, so that file
            // is no longer tracked.
            boolean deleted = file.delete();
            if (deleted){
                Log.d("trace "+TAG, "deleted "+savedFilesLocalPath.get(i));
            }
        }
        MainActivity.tinydb.putListString("savedFilesUrls",new ArrayList<String>());
        MainActivity.tinydb.putListString("savedFilesLocalPath",new ArrayList<String>());
    }

    public static File getLocalFileFromUrl(String fileUrl){
        File res = null;
        String filePath = null;
        ArrayList<String> savedFilesUrl = getSavedFilesUrl();
        ArrayList<String> savedFilesLocalPath = getSavedFilesLocalPaths();
        boolean isFound = false;
        int index = 0;
        int i = 0;
        // Finds the first index whose URL equals fileUrl and returns a File for the path at that
        // same index, or null if the URL was never saved.
        while (!isFound && i<savedFilesUrl.size()){
            if (savedFilesUrl.get(i).equals(fileUrl)){
                isFound = true;
                index = i;
            }
            i++;
        }
        if (isFound){
            filePath = savedFilesLocalPath.get(index);
            res = new File(filePath);
        }
        return res;
    }

    /* ------------- END FILES -------------*/





    /* ------------- QUIZZZ -------------*/
    public static ArrayList<String> getWrongAnswersIds(){
        return MainActivity.tinydb.getListString(QUIZZ_WRONG_ANSWERS_IDS_KEY);
    }

    public static ArrayList<String> getCorrectAnswersIds(){
        return MainActivity.tinydb.getListString(QUIZZ_CORRECT_ANSWERS_IDS_KEY);
    }

    public static void saveCorrectAnswersIds(ArrayList<String> answersIds){
        MainActivity.tinydb.putListString(QUIZZ_CORRECT_ANSWERS_IDS_KEY,answersIds);
    }

    public static void saveWrongAnswersIds(ArrayList<String> answersIds){
        MainActivity.tinydb.putListString(QUIZZ_WRONG_ANSWERS_IDS_KEY,answersIds);
    }

    public static void addCorrectAnswerId(String answerId){
        // Appends only when QuizzUtils.isAnswerIdSavedInCorrectAnswersIds returns false, then
        // writes the whole list back.
        if (!QuizzUtils.isAnswerIdSavedInCorrectAnswersIds(answerId)){
            ArrayList<String> correctAnswerIds = getCorrectAnswersIds();
            correctAnswerIds.add(answerId);
            saveCorrectAnswersIds(correctAnswerIds);
        }
    }

    public static void addWrongAnswerId(String answerId){
        // Same read-append-write as addCorrectAnswerId, against the wrong-answers list.
        if (!QuizzUtils.isAnswerIdSavedInWrongAnswersIds(answerId)){
            ArrayList<String> wrongAnswersIds = getWrongAnswersIds();
            wrongAnswersIds.add(answerId);
            saveWrongAnswersIds(wrongAnswersIds);
        }
    }

    public static boolean isQuizzDisabled(){
        return MainActivity.tinydb.getBoolean(QUIZZ_DISABLED_KEY);
    }

    public static void setQuizzDisabled(boolean disabled){
        MainActivity.tinydb.putBoolean(QUIZZ_DISABLED_KEY,disabled);
    }
}
