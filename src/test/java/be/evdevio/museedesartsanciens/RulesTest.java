/*
 * Robolectric tests that put a content tree into TinyDB before each test and then check what the
 * app builds from it: parsed models from DbModelsFactory, lists stored by TinyDB and DbUtils, quiz
 * scores and result lists from QuizzUtils, and the update check of NetworkManager. They share
 * state through the static MainActivity.tinydb, which storeTheTree replaces and refills before
 * each test. The update test also needs a running backend and the file stubs/content/en.json.
 */
package be.evdevio.museedesartsanciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import be.evdevio.museedesartsanciens.database.DbModelsFactory;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.database.TinyDB;
import be.evdevio.museedesartsanciens.enums.ArtType;
import be.evdevio.museedesartsanciens.models.ApplicationNode;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.Folder;
import be.evdevio.museedesartsanciens.models.StructureItem;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.quizz.QuizzUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: reading the content, the stored lists, the quiz and the update check. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Root 2 holds folder 10, folder 20, video 30 and an unknown type 40; folder 10 holds text 11
     * (question 101 with answers 1011, 1013 and 1014 plus a note 1012), audio 12 (question 102
     * with an empty dependency) and folder 13, whose video 14 has question 104 with no dependency
     * key.
     */
    private static final String TREE = "{'id':2,'type':'application','title':'Museum','version':'3','infos':{'address':'Here','web':{'uri':'u'}},"
            + "'about':{'supports':[{'name':'P'},{'other':1},{'web':{'uri':'w'}}]},'dependency':["
            + "{'id':10,'type':'folder','title':'F','dependency':["
            + "{'id':11,'type':'text_media','title':'T','body':'<p>b</p>','image':'i','thumbUrl':'t','dependency':[{'id':101,'type':'quiz_question','title':'Q','dependency':["
            + "{'id':1011,'type':'quiz_answer','title':'A','correct':true},{'id':1012,'type':'note','title':'N'},{'id':1013,'type':'quiz_answer','title':'B','correct':true},{'id':1014,'type':'quiz_answer','title':'C','correct':false}]}]},"
            + "{'id':12,'type':'audio_media','title':'S','audio':'a','dependency':[{'id':102,'type':'quiz_question','title':'R','dependency':[]}]},"
            + "{'id':13,'type':'folder','title':'G','dependency':[{'id':14,'type':'video_media','title':'V','dependency':[{'id':104,'type':'quiz_question','title':'W'}]}]}]},"
            + "{'id':20,'type':'folder','title':'H','dependency':[{'id':21,'type':'text_media','title':'X'}]},"
            + "{'id':30,'type':'video_media','title':'Y','video':'v'},{'id':40,'type':'mystery','title':'Z'}]}";

    /**
     * Runs before each test, so every test starts from the same tree.
     */
    @Before
    public void storeTheTree() {
        // The code under test reaches storage through this static field, so it must be set before
        // any of it is called.
        MainActivity.tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // The single quotes keep the Java literal readable; swapping them for double quotes turns
        // it into valid JSON before it is stored under "structure".
        MainActivity.tinydb.putString("structure", TREE.replace('\'', '"'));
    }

    @Test
    public void theFactoryReadsEachTypeTheQuestionAndMissingKeys() {
        ApplicationNode root = (ApplicationNode) DbModelsFactory.getStructureItem(2);
        assertTrue(root.isRoot);
        assertEquals("Museum", root.name);
        assertEquals(4, root.structureItems.size());
        Folder shallow = (Folder) root.structureItems.get(0);
        // Children of the requested item come back one level deep, so folder 10 seen from the root
        // has no children of its own.
        assertNull(shallow.structureItems);
        assertEquals(ArtType.VIDEO, ((Art) root.structureItems.get(2)).type);
        // Type 40 is unknown, yet as a child it still appears as an Art with a null type, while
        // asking for it directly gives null.
        assertNull(((Art) root.structureItems.get(3)).type);

        Folder folder = (Folder) DbModelsFactory.getStructureItem(10);
        assertEquals(3, folder.structureItems.size());
        Art text = (Art) folder.structureItems.get(0);
        assertEquals(ArtType.TEXT, text.type);
        assertEquals("<p>b</p>", text.text);
        assertEquals("i", text.imageUrl);
        // Ids come back as strings, and artId is the media the question sits under.
        assertEquals("101", text.question.questionId);
        assertEquals("11", text.question.artId);
        // Four entries under question 101, minus the note, leave three answers.
        assertEquals(3, text.question.answers.size());
        Art audio = (Art) folder.structureItems.get(1);
        assertEquals("a", audio.audioUrl);
        assertEquals(0, audio.question.answers.size());
        // An empty dependency gives an empty list, but a missing dependency key leaves answers
        // null.
        assertNull(((Art) DbModelsFactory.getStructureItem(14)).question.answers);
        assertNull(DbModelsFactory.getStructureItem(40));
        assertNull(DbModelsFactory.getStructureItem(99));

        assertEquals("Here", DbModelsFactory.getInfosAddress());
        // Keys that are absent from the tree are expected to read as empty strings rather than
        // null.
        assertEquals("", DbModelsFactory.getInfosPhone());
        assertEquals("", DbModelsFactory.getInfosWebsiteLabel());
        assertEquals("", DbModelsFactory.getAboutPresentation());
        // Of three supports, the one holding only "other" is expected to be dropped, so the web
        // entry moves to index 1.
        assertEquals(2, DbModelsFactory.getPartners().size());
        assertEquals("w", DbModelsFactory.getPartners().get(1).linkUrl);
    }

    @Test
    public void tinyDbHasDefaultsAndKeepsListsInOrderAcrossARestart() {
        assertEquals("", MainActivity.tinydb.getString("unset"));
        assertFalse(MainActivity.tinydb.getBoolean("unset"));
        ArrayList<String> list = MainActivity.tinydb.getListString("unset");
        assertTrue(list.isEmpty());
        // The comma, the quotes and the empty string check that the stored list keeps its elements
        // as they are.
        list.addAll(Arrays.asList("b", "a,\"c\"", ""));
        MainActivity.tinydb.putListString("list", list);
        MainActivity.tinydb.putBoolean("flag", true);
        // A second instance reads the same values, so they live in storage and not in the TinyDB
        // object.
        TinyDB again = new TinyDB(RuntimeEnvironment.getApplication());
        assertEquals(list, again.getListString("list"));
        assertTrue(again.getBoolean("flag"));
    }

    @Test
    public void savedFilesStayAlignedAndAreDeletedTogether() throws Exception {
        File first = File.createTempFile("media", ".png");
        File second = File.createTempFile("media", ".png");
        DbUtils.saveLocalFilePath("http://x/a.png", first.getPath());
        DbUtils.saveLocalFilePath("http://x/b.png", second.getPath());
        // Saving a URL a second time must keep its first path, so a.png still maps to the first
        // file.
        DbUtils.saveLocalFilePath("http://x/a.png", second.getPath());
        assertEquals(first, DbUtils.getLocalFileFromUrl("http://x/a.png"));
        assertEquals(second, DbUtils.getLocalFileFromUrl("http://x/b.png"));
        assertNull(DbUtils.getLocalFileFromUrl("http://x/c.png"));
        DbUtils.clearSavedFiles();
        // Clearing is expected to delete the files on disk as well as forget them.
        assertFalse(first.exists() || second.exists());
        assertNull(DbUtils.getLocalFileFromUrl("http://x/a.png"));
        assertTrue(DbUtils.getSavedFilesLocalPaths().isEmpty());
    }

    @Test
    public void answersAreSavedOnceAndScoredByFolder() {
        DbUtils.addCorrectAnswerId("101");
        // The duplicate add must not be stored twice.
        DbUtils.addCorrectAnswerId("101");
        DbUtils.addWrongAnswerId("102");
        assertEquals(Arrays.asList("101"), DbUtils.getCorrectAnswersIds());
        StructureItem folder = DbModelsFactory.getStructureItem(10);
        assertTrue(QuizzUtils.folderHasQuestion(folder));
        assertFalse(QuizzUtils.folderHasQuestion(DbModelsFactory.getStructureItem(20)));
        // The root is expected to give false even though folder 10 below it has questions.
        assertFalse(QuizzUtils.folderHasQuestion(DbModelsFactory.getStructureItem(2)));
        // Folder 10's own media carry questions 101 and 102. Question 104 sits inside folder 13,
        // so it doesn't count. One of the two is correct and one is wrong, which gives "1/2" both
        // times.
        assertEquals("1/2", QuizzUtils.getFolderScore(folder));
        assertEquals("1/2", QuizzUtils.getFolderWrongScore(folder));
        Art text = (Art) folder.structureItems.get(0);
        // The index is zero-based over the three answers: 1 is B, which is correct, and 2 is C,
        // which is not.
        assertTrue(QuizzUtils.verifyResponse(1, text.question));
        assertFalse(QuizzUtils.verifyResponse(2, text.question));
        // The titles of the correct answers are joined with ", ".
        assertEquals("A, B", QuizzUtils.getCorrectAnswerString(text.question));
        QuizzUtils.resetQuizzResponses();
        assertFalse(QuizzUtils.isAnswerIdSavedInCorrectAnswersIds("101"));
        assertFalse(QuizzUtils.isAnswerIdSavedInWrongAnswersIds("102"));
    }

    @Test
    public void theResultsListHasAHeaderForEachFolderWithQuestionsAndOpensOne() {
        // Folder 10 and folder 13 appear as headers, folder 13 through the question of video 14.
        // Folder 20 has no question, so it is left out. Nested folders are listed flat, after
        // their parent.
        assertEquals(Arrays.asList("F", "G"), names(QuizzUtils.getQuizzResults("")));
        // Passing a folder id also lists that folder's media, in tree order, after its header.
        assertEquals(Arrays.asList("F", "T", "S", "G"), names(QuizzUtils.getQuizzResults("10")));
        assertEquals(Arrays.asList("F", "G", "V"), names(QuizzUtils.getQuizzResults("13")));
    }

    /**
     * Collects the names so the tests can compare whole lists in order.
     */
    private static List<String> names(List<StructureItem> items) {
        List<String> names = new ArrayList<>();
        for (StructureItem item : items) names.add(item.name);
        return names;
    }

    @Test
    public void theUpdateCheckComparesTheStoredVersion() throws Exception {
        Phone.startBackend();
        MainActivity.tinydb.putString("language", "en");
        // The path is relative, so the test must run from the project root. The expected version
        // is read from the same file the backend serves.
        String version = new org.json.JSONObject(new String(Files.readAllBytes(new File("stubs/content/en.json").toPath()), "UTF-8")).getString("version");
        List<String> results = new ArrayList<>();
        // A stored value equal to the served version should report no update. Appending "0" makes
        // it differ: for example, "3" becomes "30".
        for (String stored : new String[] {version, version + "0"}) {
            NetworkManager.checkUpdate(stored, (available, notify) -> results.add(available + " " + notify), RuntimeEnvironment.getApplication(), true);
        }
        // The callbacks arrive asynchronously, so the loop polls up to 200 times with 20 ms apart,
        // about 4 s, idling the main looper each time so that any callback posted there runs.
        for (int i = 0; i < 200 && results.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // containsAll is used because the two checks may finish in either order.
        assertTrue(results.containsAll(Arrays.asList("false true", "true true")));
    }
}
