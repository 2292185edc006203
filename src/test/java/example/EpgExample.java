/*
 * Runs one manual load against the guide URL given in the epg.url system property. It adds that
 * URL as an EPG source row, runs EpgXmlParser.loadEpg, and prints the channel, start, stop and
 * title of each programme that getProgrammes returns, then the count. It then saves that list with
 * addProgrammes.
 */
package example;

import android.content.ContentValues;
import android.content.Context;

import com.vicetv.vicetvbox.model.database.LiveStreamDBHandler;
import com.vicetv.vicetvbox.model.pojo.XMLTVProgrammePojo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import player.util.EpgXmlParser;

/**
 * The README's example: Robolectric plays the app. It stores -Depg.url as the EPG source, loads
 * the guide as the app would, saves what is left and prints each programme.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgExample {
    @Test
    public void loadGuide() {
        String url = System.getProperty("epg.url");
        // An unset or empty property ends the test early, so it passes in ordinary test runs
        // instead of failing.
        if (url == null || url.isEmpty()) {
            System.out.println("No guide given: add -Depg.url=http://127.0.0.1:8000/guide.xml");
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        LiveStreamDBHandler db = new LiveStreamDBHandler(context);
        ContentValues source = new ContentValues();
        source.put("url", url);
        db.getWritableDatabase().insert("epg_sources", null, source);

        EpgXmlParser parser = new EpgXmlParser();
        parser.loadEpg(context);
        ArrayList<XMLTVProgrammePojo> programmes = parser.getProgrammes();
        for (XMLTVProgrammePojo programme : programmes) {
            System.out.println(programme.getChannel() + " " + programme.getStart() + " "
                    + programme.getStop() + " " + programme.getTitle());
        }
        System.out.println(programmes.size() + " programmes");
        // The boolean result is not checked, so a failed insert only logs and does not fail the
        // test.
        db.addProgrammes(programmes);
        db.close();
        // The parser holds its own database helper in dbHandler, so it is closed separately from
        // db.
        parser.dbHandler.close();
    }
}
