/*
 * Drives the app through a Phone with text commands and checks what the screen prints. Each test
 * starts from a fresh launch, taps through dialogs and lists by their visible text, and asserts on
 * the printed screen, the stored preferences and the saved answer lists. Assertions use Phone's
 * exact markers such as "== title", "[button]", "[dialog]" and "[toast]". Most tests begin with a
 * language and a yes or no to the media download, which decides whether artworks use saved files
 * or the network.
 */
package be.evdevio.museedesartsanciens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.network.NetworkManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One test a job of the app, from its start against the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * JUnit builds one instance per test method, so each test gets a new Phone, and start() resets
     * the app's static state.
     */
    private final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        phone.start();
    }

    private void tap(String... texts) throws Exception {
        for (String text : texts) {
            // Stops at the first text that can't be tapped and prints the screen, so the failure
            // shows what was there instead.
            if (!phone.command("tap " + text)) fail("tap " + text + " on\n" + phone.screen());
        }
    }

    private void sees(String... texts) {
        String screen = phone.screen();
        // The screen is read once, so every text must be present at the same moment.
        for (String text : texts) assertTrue(text + " not on\n" + screen, screen.contains(text));
    }

    private void seesNot(String text) {
        String screen = phone.screen();
        assertFalse(text + " on\n" + screen, screen.contains(text));
    }

    @Test
    public void startShowsTheLanguagesThenTheRootWithAnUpdateCheck() throws Exception {
        // After start() has let two seconds pass, the splash view must be gone.
        assertEquals(View.GONE, phone.activity.findViewById(R.id.splashcreen).getVisibility());
        sees("[button] Français", "[button] Nederlands", "[button] Deutsch", "[button] English");
        // Picks the language, then declines the media download.
        tap("English", "No");
        // An older stored data version makes the restarted app's check report an update.
        MainActivity.tinydb.putString("datasVersion", "0");
        MainActivity.mainNavigation.restartApp();
        // settle(0) still runs one step and waits for the update check's request to be answered.
        phone.settle(0);
        sees("== Art Museum", "Paintings", "An update is available.");
    }

    @Test
    public void aLanguageIsStoredAndTheAppRestartsInIt() throws Exception {
        MainActivity first = phone.activity;
        tap("Nederlands");
        assertEquals("nl", MainActivity.tinydb.getString("language"));
        // Choosing a language restarts the app, so Phone now holds a new activity.
        assertTrue(first != phone.activity);
        sees("== Museumgids", "[dialog] Media downloaden", "[button] Nee");
        tap("Nee");
        // With the download declined, images come from the network.
        sees("== Kunstmuseum", "Schilderijen", "[image from the network]");
    }

    @Test
    public void theDownloadStoresTheStructureAndSavesEveryMedia() throws Exception {
        tap("English", "Yes");
        assertEquals("1", MainActivity.tinydb.getString("datasVersion"));
        assertTrue(MainActivity.tinydb.getString("structure").contains("\"language\": \"en\""));
        // The number of files DbUtils saved must equal the number NetworkManager reports, and
        // every saved file must have content.
        assertEquals(14, DbUtils.getSavedFilesLocalPaths().size());
        assertEquals(14, NetworkManager.itemsDownloaded);
        for (String path : DbUtils.getSavedFilesLocalPaths()) assertTrue(path, new File(path).length() > 0);
        sees("== Art Museum", "Welcome", "Quiz");
        // After the download no network image is shown; images come from the saved files.
        seesNot("from the network");
        // The quiz cell's view, recycled for a row with a saved thumbnail, leaves it untinted.
        Adapter rows = ((ListView) phone.activity.findViewById(R.id.listView)).getAdapter();
        View row = rows.getView(0, rows.getView(rows.getCount() - 1, null, null), null);
        assertNull(((ImageView) row.findViewById(R.id.thumb)).getColorFilter());
    }

    @Test
    public void browsingOpensFoldersAndGoesBack() throws Exception {
        // Each folder first asks whether to turn the quiz on, and No keeps it off.
        tap("English", "No", "Paintings", "No", "Flemish Primitives", "No");
        sees("== Flemish Primitives", "The Madonna");
        // up only works while the action bar shows its up arrow.
        assertTrue(phone.command("up"));
        sees("== Paintings", "The Call of the Birds");
        assertTrue(phone.command("back"));
        sees("== Art Museum", "Quiz");
        tap("Welcome");
        sees("== Welcome");
        assertTrue(phone.command("swipe"));
        sees("== Art Museum");
    }

    @Test
    public void aTextArtworkShowsItsTextAndImage() throws Exception {
        tap("English", "Yes", "Paintings", "No", "The Fall of Icarus");
        // Phone prints the WebView's HTML with tags turned into spaces, which gives the two
        // spaces. The trailing newline stops "[image" from matching a network or question image.
        sees("== The Fall of Icarus", "[text] The Fall of Icarus  A landscape where the fall goes almost unnoticed.", "  [image]\n");
    }

    @Test
    public void anAudioArtworkPlaysItsSavedSound() throws Exception {
        tap("English", "Yes", "Paintings", "No", "The Call of the Birds");
        // With media downloaded, the sound plays from a saved file in the app's medias folder.
        sees("== The Call of the Birds", "  [image]\n", "/medias/file_", ".wav: playing]");
    }

    @Test
    public void anAudioStreamPlaysWithoutHoldingTheScreenAndOnePlayerAtATime() throws Exception {
        tap("English", "No", "Paintings", "No");
        String stream = System.getProperty("backend.url") + "/media/birds.wav";
        // This stream lasts 60 s and takes 30 s to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 30000));
        long tapped = SystemClock.uptimeMillis();
        tap("The Call of the Birds");
        // The tap, with its half second of settling, must return before the 30 s preparation has
        // passed on the main clock, which checks that preparing doesn't block the main thread.
        assertTrue(SystemClock.uptimeMillis() - tapped < 30000);
        // Lets the preparation finish so playback starts.
        phone.settle(30000);
        sees("[sound " + stream + ": playing]");
        phone.command("home");
        phone.command("back");
        String screen = phone.screen();
        // After leaving and coming back, at most one sound line may show, so the first and last
        // "[sound" index must agree.
        assertEquals(screen, screen.indexOf("[sound"), screen.lastIndexOf("[sound"));
        phone.settle(30000);
        sees("[sound " + stream + ": playing]");
        phone.command("home");
        phone.command("back");
        // An I/O error on the newest player must end in a toast.
        shadowOf(phone.players.get(phone.players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        sees("[toast] Media unavailable");
    }

    @Test
    public void aVideoIsHandedToAnotherApp() throws Exception {
        // Yes turns the quiz on before the video artwork opens.
        tap("English", "No", "Sculptures", "Yes", "The Sculptor's Workshop");
        sees("[to another app] android.intent.action.VIEW http://127.0.0.1:", "/media/workshop.mp4 video/*");
        phone.command("back");
        // Coming back from the other app asks the artwork's question.
        sees("[dialog] Which tool does the sculptor use?");
        phone.command("back");
        // Offline, the streamed video fails with a toast, while The Bronze Thinker reports its
        // missing file and still asks its question.
        phone.command("offline");
        tap("The Sculptor's Workshop");
        sees("[toast] Media unavailable");
        tap("The Bronze Thinker");
        sees("[toast] Media file is missing", "[dialog] What is the thinker made of?");
    }

    @Test
    public void aQuestionIsAskedOnReturnAndItsAnswerSaved() throws Exception {
        tap("English", "No", "Paintings", "Yes");
        sees("[image question question_blue]");
        tap("The Fall of Icarus");
        phone.command("back");
        sees("[dialog] Who falls in this painting?", "( ) Icarus");
        // Daedalus is a wrong choice: the result dialog names the right answer and the icon turns
        // red.
        tap("Daedalus", "OK");
        sees("[dialog] Wrong answer", "The right answer is:\n    \"Icarus\"", "[image question red]");
        // The wrong answer is saved under the question's id.
        assertTrue(DbUtils.getWrongAnswersIds().contains("101"));
        tap("OK", "The Fall of Icarus");
        phone.command("back");
        // An answered question isn't asked again.
        seesNot("[dialog]");
    }

    @Test
    public void theQuizPromptTurnsTheQuizOnOrOff() throws Exception {
        tap("English", "No", "Paintings");
        sees("[dialog] Quiz", "Do you want to turn on the quiz in \"Paintings\" ?");
        tap("Yes");
        // Yes turns the quiz on for the whole app, not only for this folder.
        assertFalse(DbUtils.isQuizzDisabled());
        sees("[image question question_blue]\n");
        phone.command("back");
        tap("Sculptures", "No");
        // Declining in another folder turns the quiz off again, and the question icons show
        // dimmed.
        assertTrue(DbUtils.isQuizzDisabled());
        sees("[image question question_blue dimmed]");
        tap("The Bronze Thinker");
        // With the quiz off, no question is asked.
        seesNot("[dialog]");
    }

    @Test
    public void theQuizScreenShowsScoresAsksAndResets() throws Exception {
        tap("English", "No", "Quiz");
        // The switch starts off, and Paintings shows none of its two questions answered.
        sees("== Quiz", "[off] Quiz on", "[colorPrimary]\n  Paintings\n  0/2");
        // Turns the quiz on, then answers The Bronze Thinker rightly and The Sculptor's Workshop
        // wrongly. Each answer takes one OK to confirm and another to close the result.
        tap("Quiz on", "Sculptures", "The Bronze Thinker", "Bronze", "OK", "OK", "The Sculptor's Workshop", "A brush", "OK", "OK");
        assertFalse(DbUtils.isQuizzDisabled());
        // Rows are coloured by their saved result: green for right, red for wrong.
        sees("Sculptures\n  1/2", "[light_red]\n  The Sculptor's Workshop", "[light_green]\n  The Bronze Thinker");
        tap("Paintings");
        // Opening Paintings closes Sculptures, whose artwork rows then leave the list.
        seesNot("The Bronze Thinker");
        tap("The Fall of Icarus", "Icarus", "OK", "OK", "The Fall of Icarus");
        // Tapping an answered artwork shows its result again instead of asking.
        sees("[dialog] Right answer!");
        tap("OK");
        sees("[light_green]\n  The Fall of Icarus");
        tap("Reset", "Yes");
        // Reset empties both saved lists, so every score goes back to 0.
        sees("Paintings\n  0/2", "Sculptures\n  0/2");
    }

    @Test
    public void museumInfosCallMailAndOpenTheSite() throws Exception {
        tap("English", "No", "Museum infos");
        sees("== Museum infos", "Address :", "1 Museum Street, 1000 Brussels", "Contact :");
        tap("+32 2 000 00 00");
        sees("[to another app] android.intent.action.DIAL tel:+32 2 000 00 00");
        phone.command("back");
        tap("info@museum.example");
        // The intent has no data, which gives two spaces, and Phone prints the mail address right
        // after the type.
        sees("[to another app] android.intent.action.SEND  text/plaininfo@museum.example");
        phone.command("back");
        tap("Museum website");
        sees("[to another app] android.intent.action.VIEW https://museum.example");
        phone.command("back");
        assertTrue(phone.command("swipe"));
        sees("== Art Museum");
    }

    @Test
    public void aboutShowsPartnersDeveloperAndVersions() throws Exception {
        tap("English", "Yes", "About");
        sees("== About", "A guide to the museum's collections.", "Partners :", "  [image]\n  Friends of the museum", "App version : 1.0    |    Datas version : 1");
        tap("Friends of the museum");
        sees("[to another app] android.intent.action.VIEW https://friends.example");
        phone.command("back");
        tap("Developed by evdevio");
        sees("[to another app] android.intent.action.VIEW https://evdevio.example");
    }

    @Test
    public void theUpdateCheckOffersAReload() throws Exception {
        tap("English", "No", "Update");
        sees("[dialog] Update", "The data is up to date.");
        tap("No");
        MainActivity.tinydb.putString("datasVersion", "0");
        tap("Update");
        sees("An update is available.");
        tap("Yes");
        sees("[dialog] Download media");
        tap("No");
        // Accepting the reload downloads the structure again and puts the version back.
        assertEquals("1", MainActivity.tinydb.getString("datasVersion"));
        phone.command("offline");
        tap("Update");
        sees("[dialog] Connection required", "An internet connection is needed to check for an update.");
    }

    @Test
    public void theLanguageChangesFromTheMenu() throws Exception {
        tap("English", "No", "Paintings", "No", "Change language");
        sees("[button] Deutsch");
        // Nein declines the media download in German, and the tree reloads in that language.
        tap("Deutsch", "Nein");
        sees("== Kunstmuseum", "Gemälde", "Skulpturen");
        phone.command("offline");
        tap("Sprache ändern");
        sees("[dialog] Verbindung erforderlich");
    }

    @Test
    public void theLanguageAndDownloadScreensLockTheApp() throws Exception {
        // Until a language is chosen, the menu entries are disabled.
        assertTrue(phone.menu().contains("Change language (off)"));
        assertTrue(phone.menu().contains("Update (off)"));
        phone.command("back");
        sees("[button] English");
        phone.command("offline");
        tap("English");
        // Offline, picking a language lands on the download screen with its error, and back
        // doesn't leave it.
        sees("Data update impossible");
        assertTrue(phone.menu().contains("Museum infos (off)"));
        phone.command("back");
        sees("Data update impossible");
    }

    @Test
    public void theDownloadScreenOfflineOffersSettingsAndTryAgain() throws Exception {
        phone.command("offline");
        tap("English");
        sees("Data update impossible :\nConnection required.", "[button] Wi-Fi settings", "[button] Try again");
        tap("Wi-Fi settings");
        sees("[to another app] android.settings.WIFI_SETTINGS");
        phone.command("back");
        tap("Try again");
        // Retrying offline shows no dialog; once back online, the retry offers the download.
        seesNot("[dialog]");
        phone.command("online");
        tap("Try again");
        sees("[dialog] Download media");
    }

    @Test
    public void aQuestionConfirmedWithNoAnswerIsAskedAgain() throws Exception {
        tap("English", "No", "Sculptures", "Yes", "The Bronze Thinker", "OK");
        sees("[dialog] What is the thinker made of?", "( ) Bronze");
        // Confirming with nothing picked saves nothing and asks the same question again.
        assertTrue(DbUtils.getCorrectAnswersIds().isEmpty() && DbUtils.getWrongAnswersIds().isEmpty());
    }

    @Test
    public void emptyMuseumInfosLeaveNothingBehind() throws Exception {
        tap("English", "No");
        // Blanks the four contact values in the stored structure, so the page is built from empty
        // data without going to the network.
        MainActivity.tinydb.putString("structure", MainActivity.tinydb.getString("structure").replaceAll("\"(address|phone|mail|uri)\": \"[^\"]*\"", "\"$1\": \"\""));
        tap("Museum infos");
        // Nothing may follow the title: no labels and no empty rows.
        assertTrue(phone.screen().endsWith("== Museum infos\n"));
    }
}
