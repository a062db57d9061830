/*
 * Builds app models and display strings from the JSON tree stored under the "structure" key in
 * MainActivity.tinydb, which each public lookup reads and parses again on every call. The info and
 * about getters each read one field and return an empty string or list when parsing fails.
 * getStructureItem walks the tree depth-first by numeric id and hands the matching node to the
 * application, folder or art converter chosen by its "type". Those converters fill only the fields
 * present and turn the node's "dependency" array into one level of child items through
 * getDependenciesFromJsonArray.
 */
package be.evdevio.museedesartsanciens.database;

import android.util.Log;

import be.evdevio.museedesartsanciens.MainActivity;
import be.evdevio.museedesartsanciens.enums.ArtType;
import be.evdevio.museedesartsanciens.models.Answer;
import be.evdevio.museedesartsanciens.models.ApplicationNode;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.Folder;
import be.evdevio.museedesartsanciens.models.Partner;
import be.evdevio.museedesartsanciens.models.Question;
import be.evdevio.museedesartsanciens.models.StructureItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbModelsFactory {
    public static String TAG = "DbModelsFactory";

    /* Get the infos according to the selected structure*/

    public static String getInfosAddress(){
        // Stays empty when the JSON cannot be parsed or "infos" or "address" is missing, since
        // getString and getJSONObject throw JSONException on a missing key.
        String address = "";
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject infosNode = jsonObj.getJSONObject("infos");
            address = infosNode.getString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return address;
    }

    public static String getInfosPhone(){
        String phone = "";
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject infosNode = jsonObj.getJSONObject("infos");
            phone = infosNode.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phone;
    }


    public static String getInfosMail(){
        String mail = "";
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject infosNode = jsonObj.getJSONObject("infos");
            mail = infosNode.getString("mail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mail;
    }

    public static String getInfosWebsiteUrl(){
        String url = "";
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject infosNode = jsonObj.getJSONObject("infos");
            // Website data sits one level deeper, under infos.web, so a missing "web" object also
            // leaves the result empty.
            JSONObject webNode = infosNode.getJSONObject("web");
            Log.d("trace "+ TAG,"webiste node : "+ webNode);
            url = webNode.getString("uri");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getInfosWebsiteLabel(){
        String label = "";
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject infosNode = jsonObj.getJSONObject("infos");
            JSONObject webNode = infosNode.getJSONObject("web");
            // The label comes from web.title, while getInfosWebsiteUrl reads web.uri from the same
            // object.
            label = webNode.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return label;
    }

    public static String getAboutPresentation(){
        String presentation = "";
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject aboutNode = jsonObj.getJSONObject("about");
            presentation = aboutNode.getString("presentation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return presentation;
    }

    public static ArrayList<Partner> getPartners(){
        ArrayList<Partner> partners = new ArrayList<>();
        String json = MainActivity.tinydb.getString("structure");
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject aboutNode = jsonObj.getJSONObject("about");
            // A missing "supports" array is not an error; it simply yields an empty list.
            if (aboutNode.has("supports")){
                JSONArray supportsArray = aboutNode.getJSONArray("supports");
                for (int i = 0; i < supportsArray.length(); i++) {
                    JSONObject jsonObject = supportsArray.getJSONObject(i);
                    // A partner is kept if at least one of name, logoUrl or web.uri is present, so
                    // an entry with none of them is dropped rather than shown blank.
                    boolean isValid = false;
                    Partner partner = new Partner();
                    if (jsonObject.has("name")){
                        partner.name = jsonObject.getString("name");
                        isValid = true;
                    }
                    if (jsonObject.has("logoUrl")){
                        partner.logoUrl = jsonObject.getString("logoUrl");
                        isValid = true;
                    }
                    if (jsonObject.has("web")){
                        JSONObject webNode = jsonObject.getJSONObject("web");
                        if (webNode.has("uri")){
                            partner.linkUrl = webNode.getString("uri");
                            isValid = true;
                        }
                    }
                    if (isValid){
                        partners.add(partner);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return partners;
    }

    /* Convert JSONObject to model object */

    public static ApplicationNode getApplicationNodeFromJsonObject(JSONObject jsonObject, boolean getSubNodes){
        ApplicationNode applicationNode = new ApplicationNode();
        try {
            if (jsonObject.has("id"))
                applicationNode.itemId = jsonObject.getString("id");
            if (jsonObject.has("title"))
                applicationNode.name = jsonObject.getString("title");
            // Marks the node as root when its id, read as an integer, equals MainActivity.APP_NID;
            // this relies on itemId having been set from "id" just above.
            if (Integer.valueOf(applicationNode.itemId) == (MainActivity.APP_NID)){
                applicationNode.isRoot = true;
            }
            if (jsonObject.has("dependency")){
                // Children are converted one level deep: folders among them get no sub-items of
                // their own.
                applicationNode.structureItems = getDependenciesFromJsonArray(jsonObject.getJSONArray("dependency"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return applicationNode;
    }

    public static Art getArtFromJsonObject(JSONObject jsonObject){
        Art art = new Art();
        try {
            // "type" is read first and is required; if it is missing the exception skips
            // everything below and an empty Art is returned.
            String type = jsonObject.getString("type");
            if (jsonObject.has("id"))
                art.itemId = jsonObject.getString("id");
            if (jsonObject.has("title"))
                art.name = jsonObject.getString("title");
            if (jsonObject.has("thumbUrl"))
                art.thumbUrl = jsonObject.getString("thumbUrl");

            // Only these three types set art.type; any other type leaves it unset while the common
            // fields above are still filled.
            if (type.equals("text_media")){
                art.type = ArtType.TEXT;
                if (jsonObject.has("body"))
                    art.text = jsonObject.getString("body");
                if (jsonObject.has("image"))
                    art.imageUrl = jsonObject.getString("image");
            }else if (type.equals("audio_media")){
                art.type = ArtType.AUDIO;
                if (jsonObject.has("audio"))
                    art.audioUrl = jsonObject.getString("audio");
                if (jsonObject.has("image"))
                    art.imageUrl = jsonObject.getString("image");
            }else if (type.equals("video_media")){
                // Video nodes take no image field, unlike the text and audio branches.
                art.type = ArtType.VIDEO;
                if (jsonObject.has("video"))
                    art.videoUrl = jsonObject.getString("video");
            }
            if (jsonObject.has("dependency")) {
                JSONArray array = jsonObject.getJSONArray("dependency");
                Question res = null;
                int i = 0 ;
                // Only the first child of type "quiz_question" becomes the art's question; the
                // loop stops as soon as res is set. For dependency [folder, quiz_question A,
                // quiz_question B], A is used and B is ignored.
                while (res == null && i<array.length()){
                    JSONObject jsonObj = array.getJSONObject(i);
                    if (jsonObj != null && jsonObj.getString("type").equals("quiz_question")){
                        Question question = new Question();
                        question.questionId = jsonObj.getString("id");
                        question.artId = art.itemId;
                        question.intitule = jsonObj.getString("title");
                        if (jsonObj.has("dependency")){
                            JSONArray answersArray = jsonObj.getJSONArray("dependency");
                            // answers is created only when the question has a dependency array;
                            // without one it keeps whatever default the Question model gives.
                            question.answers = new ArrayList<Answer>();
                            for (int j = 0; j < answersArray.length(); j++){
                                JSONObject answerObj = answersArray.getJSONObject(j);
                                Answer answer;
                                // Children not typed "quiz_answer" are skipped; a quiz_answer
                                // lacking id, title or correct throws and leaves the art without a
                                // question.
                                if (answerObj.has("type") && answerObj.getString("type").equals("quiz_answer")){
                                    answer = new Answer();
                                    answer.id = answerObj.getString("id");
                                    answer.title = answerObj.getString("title");
                                    answer.correct = answerObj.getBoolean("correct");
                                    question.answers.add(answer);
                                }
                            }
                        }
                        res = question;
                    }
                    i++;
                }
                if (res != null){
                    art.question = res;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return art;
    }


    public static Folder getFolderFromJsonObject(JSONObject jsonObject, boolean getSubNodes){
        Folder folder = new Folder();
        try {
            if (jsonObject.has("id"))
                folder.itemId = jsonObject.getString("id");
            if (jsonObject.has("title"))
                folder.name = jsonObject.getString("title");
            if (jsonObject.has("thumbUrl"))
                folder.thumbUrl = jsonObject.getString("thumbUrl");
            // Only when getSubNodes is true are children loaded, which getStructureItem does for
            // the folder it was asked for, while nested folders are built with false.
            if (getSubNodes)
                if (jsonObject.has("dependency")){
                    folder.structureItems = getDependenciesFromJsonArray(jsonObject.getJSONArray("dependency"));
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return folder;
    }

    /*Nested methods for JSONObject to model object*/

    public static StructureItem getStructureItem(int nid){
        // Returns null when tinydb is not set, when the stored JSON cannot be parsed or when no
        // node has the id.
        StructureItem structureItem = null;
        if (MainActivity.tinydb != null){
            String json = MainActivity.tinydb.getString("structure");
            try {
                JSONObject jsonObject = new JSONObject(json);
                structureItem = DbModelsFactory.getStructureItem(nid, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else Log.e("trace "+TAG, "tinydb is null");
        return structureItem;
    }

    public static StructureItem getStructureItem(int nid, JSONObject jsonObject){
        StructureItem structureItem = null;
        try {
            // The node's "id" is a string in the JSON and is compared numerically with nid.
            if (Integer.valueOf(jsonObject.getString("id")) == nid){
                if (jsonObject.getString("type").equals("application")){
                    structureItem = getApplicationNodeFromJsonObject(jsonObject, true);
                }else if (jsonObject.getString("type").equals("folder")){
                    structureItem = getFolderFromJsonObject(jsonObject, true);
                }else if (jsonObject.getString("type").equals("audio_media") || jsonObject.getString("type").equals("text_media") ||jsonObject.getString("type").equals("video_media")){
                    structureItem = getArtFromJsonObject(jsonObject);
                }else{
                    Log.e("trace "+TAG,"type "+jsonObject.getString("type")+" not managed");
                }
            }else if (jsonObject.has("dependency")){
                JSONArray jsonArray = jsonObject.getJSONArray("dependency");
                int i = 0;
                // Searches children in order and stops at the first non-null result. With nid 12
                // and root 1 -> folder 5 -> text_media 12, root and folder miss, the recursion
                // into folder 5 matches and returns an Art.
                while (structureItem == null && i<jsonArray.length()){
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    structureItem = getStructureItem(nid, jsonObj);
                    i++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("trace "+TAG, e.toString());
        }
        return structureItem;
    }


    private static ArrayList<StructureItem> getDependenciesFromJsonArray(JSONArray jsonArray){
        ArrayList<StructureItem> dependencies = new ArrayList<>();
        // The try is inside the loop, so a bad element is skipped and the rest are still
        // converted.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("type").equals("folder")){
                    dependencies.add(DbModelsFactory.getFolderFromJsonObject(jsonObject, false)); // dont get its subnodes
                }else{
                    dependencies.add(getArtFromJsonObject(jsonObject));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dependencies;
    }
}
