/*
 * Downloads an XMLTV programme guide from the first configured EPG source and streams it through
 * SAX callbacks into XMLTVProgrammePojo objects. loadEpg picks the source and either decompresses
 * a gzip feed to a temporary file or reads the HTTP response directly. It then registers this
 * object as the content handler, so startElement, characters and endElement run in document order
 * on the calling thread. Those callbacks share currentProgramme, currentValue and currentElement
 * as per-element state, and collect finished programmes in a list that is written to the database
 * in batches. Any failure, including an early stop through the AppState.epgReady flag, is logged
 * and not rethrown.
 */
package player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.vicetv.vicetvbox.model.database.EPGSourcesModel;
import com.vicetv.vicetvbox.model.database.LiveStreamDBHandler;
import com.vicetv.vicetvbox.model.pojo.XMLTVProgrammePojo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pi.AppState;

public class EpgXmlParser extends DefaultHandler {
    /**
     * Feed address taken from the first EPG source; it stays empty when no source exists, and then
     * loadEpg skips the download.
     */
    public String urlMain="";
    public String TAG = "XMLHelper";
    /**
     * True from each startElement until endElement of an element inside a programme; characters
     * only collects text while it is set.
     */
    public Boolean currentElement = false;
    /**
     * Text gathered for the element being read; it is reset at every startElement, so a child
     * element discards any text its parent had collected so far.
     */
    public String currentValue = "";
    /**
     * Non-null only between the start and end of a programme element; endElement ignores tags
     * outside that span.
     */
    public XMLTVProgrammePojo currentProgramme = null;
    public SharedPreferences prefs;
    /**
     * Id of the EPG source, stamped on every programme as its source id; it stays "0" if no source
     * was found.
     */
    public String channelId = "0";
    /**
     * Programmes added since the last batch write; reset to 0 whenever a batch is attempted,
     * whether or not the write succeeds.
     */
    public int programmesCount = 0;
    public SimpleDateFormat sdf;
    /**
     * Parsed programmes awaiting a database write; what remains here after parsing is what
     * getProgrammes returns.
     */
    public ArrayList<XMLTVProgrammePojo> programmes = new ArrayList<>();
    public LiveStreamDBHandler dbHandler;


    public Context context;
    /**
     * Runs the whole download and parse synchronously and returns only when parsing ends, fails or
     * is stopped; nothing is thrown to the caller.
     */
    public void loadEpg(Context context) {
        this.context = context;
        dbHandler=new LiveStreamDBHandler(context);
        try {

            // Set before parsing so this run proceeds; if the flag turns false during the parse,
            // the next startElement empties the list and stops the parse.
            AppState.epgReady = true;
            prefs = context.getSharedPreferences(
                    "loginPrefs", Context.MODE_PRIVATE);
            sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            ArrayList<EPGSourcesModel> epgSourcesModels = dbHandler.getEpgSources();

            // Only the first source is used; with no sources urlMain keeps its empty value and
            // nothing is downloaded.
            if (epgSourcesModels != null && epgSourcesModels.size() > 0) {
                urlMain = epgSourcesModels.get(0).getUrl();
                channelId = String.valueOf(epgSourcesModels.get(0).getId());
            }

            Log.e("abc","==============URL_MAIN================"+urlMain);
            if (urlMain != null && !urlMain.isEmpty()) {
                // A ".gz" anywhere in the address selects the gzip path, where the feed is
                // decompressed to a file before parsing instead of being parsed from the network
                // stream.
                if(urlMain.contains(".gz")){
                    Log.e("abc","==============URL_MAIN=======1========="+urlMain);
                    String tmpPath = context.getFilesDir() + "/epgZip.xml";
                    File file = new File(tmpPath);
                    // Removes the previous run's download so only this feed is parsed.
                    if (file.exists()) {
                        file.delete();
                    }try {
                        URL url = new URL(urlMain);
                        // Save the decompressed data to a temporary file; the streams close even
                        // when the download or the copy fails.
                        try (InputStream in = url.openConnection().getInputStream();
                             GZIPInputStream gzip = new GZIPInputStream(in);
                             OutputStream os = new FileOutputStream(file)) {
                            BufferedInputStream bis = new BufferedInputStream(gzip);
                            // 2 MiB copy buffer (2 × 1024 × 1024 bytes); read may fill less of it,
                            // so only the c bytes it returns are written.
                            byte[] buffer = new byte[2097152];
                            int c;
                            while ((c = bis.read(buffer)) != -1) {
                                os.write(buffer, 0, c);
                            }

                            os.flush();
                        }
                        //SAX Parser Factory
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // The handler reads localName, which only a namespace-aware parser fills.
                        factory.setNamespaceAware(true);
                        //SAX Parser
                        SAXParser saxParser = factory.newSAXParser();
                        //XML Reader
                        XMLReader xmlReader = saxParser.getXMLReader();
                        // Do not resolve external entities from the downloaded document
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        // Registers this object so the callbacks below receive the events and fill
                        // programmes.
                        xmlReader.setContentHandler(this);
                        try (FileInputStream fis = new FileInputStream(file.getPath())) {
                            InputSource src = new InputSource(fis);
                            // The parser decodes the bytes as UTF-8, whatever the file declares.
                            src.setEncoding("UTF-8");
                            xmlReader.parse(src);
                        }

                    }catch (Exception e) {
                        // A download, decompression or parse error, or a ParseStopException, ends
                        // up here; programmes already collected stay in the list.
                        Log.e("abc", "=========Exception:====1========" + e.getMessage());
                        Log.e("honey", "Exception: " + e.getMessage());
                    }
                }else {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(urlMain);
                        // The cast assumes an http or https address; any other scheme throws and
                        // is logged below.
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setInstanceFollowRedirects(true);


                        // Handle redirects
                        int responseCode = connection.getResponseCode();
                        // HttpURLConnection does not follow redirects that switch protocol, such
                        // as http to https, so a 301 or 302 that still arrives is followed by hand
                        // once; a second redirect is not followed.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            String redirectUrl = connection.getHeaderField("Location");
                            Log.e("DEBUG", "Redirecting to: " + redirectUrl);
                            connection.disconnect();
                            url = new URL(redirectUrl);
                            connection = (HttpURLConnection) url.openConnection();
                            // These headers are sent only on the redirected request.
                            connection.setRequestProperty("Accept", "application/xml");
                            connection.setRequestProperty("User-Agent", "AndroidApp/1.0");
                        }

                        InputStream in = connection.getInputStream();
                        InputSource source = new InputSource(in);
                        source.setEncoding("UTF-8");
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        SAXParser saxParser = factory.newSAXParser();
                        XMLReader xmlReader = saxParser.getXMLReader();
                        // Do not resolve external entities from the downloaded document
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        xmlReader.setContentHandler(this);
                        // Parses straight from the network stream; the response is never stored.
                        xmlReader.parse(source);
                        // Reached only when the parse finishes without an exception.
                        in.close();
                    } catch (Exception e) {
                        Log.e("abc", "========SAXParserFactory========== " + e.getMessage());
                    } finally {
                        // Also closes the stream when the parse fails or is stopped.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches errors outside the two download branches, such as failing to read the EPG
            // sources.
            Log.e("abc", "=========Exception:====2========" + e.getMessage());
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
    /**
     * Returns the parsed programmes not yet written to the database.
     *
     * @return - programmes
     */
    public ArrayList<XMLTVProgrammePojo> getProgrammes() {
        return programmes;
    }

    //SAX Callbacks
    @Override
    public void characters(char[] ch, int start, int length) {


        if (currentElement) {
            try {
                currentValue += new String(ch, start, length);
            } catch (Exception e) {
                Log.e("abc", "==========characters============="+e.getMessage());
                // The collected text is dropped if a chunk cannot be appended.
                currentValue = "";
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {

            if (currentProgramme != null) {
                // Text arriving after this end tag is not collected until the next start tag.
                currentElement = false;
                // All character received for current tag are collected in
                // currentValue. Save it to system
                currentProgramme.setSourceId(channelId);
                // Names are compared without regard to case; text of any other child element is
                // collected but not stored.
                if (localName.equalsIgnoreCase("title")) {

                    if (currentValue != null) {
                        currentProgramme.setTitle(currentValue);
                    }


                } else if (localName.equalsIgnoreCase("desc")) {
                    currentProgramme.setDesc(currentValue);

                } else if (localName.equalsIgnoreCase("programme")) {
                    programmes.add(currentProgramme);
                    programmesCount++;

                    // The list goes to the database when the count passes 10000, i.e. on every
                    // 10001st programme. With 25000 programmes and successful writes, batches go
                    // out at 10001 and 20002, leaving 4998 in the list.
                    if (programmesCount > 10000) {
                        programmesCount = 0;
                        // The list is cleared only if the write reports success; otherwise it
                        // keeps growing and is offered again, together with newer entries, at the
                        // next threshold.
                        if (dbHandler != null
                                && dbHandler.addProgrammes(
                                programmes)) {
                            programmes.clear();
                        }
                    }
                    // Closes the programme so later tags are ignored until the next programme
                    // starts.
                    currentProgramme = null;

                }
            }
        } catch (Exception sd) {
            Log.e("hsjkdhks", sd.toString());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws ParseStopException {
        Log.e("abc", "==========uri============"+uri);
        Log.e("abc", "==========localName============"+localName);
        Log.e("abc", "==========qName============"+qName);
        Log.e("abc", "==========attributes============"+attributes);
        // ParseStopException leaves parse and is caught and logged in loadEpg; the buffered
        // programmes are discarded first, so getProgrammes then returns an empty list.
        if (!AppState.epgReady) {
            Log.e("honey", "programs clear:" + programmes.size());
            programmes.clear();

            throw new ParseStopException();

        }

        currentElement = true;
        currentValue = "";

        // For these names only the text reset above takes effect.
        if (localName.equalsIgnoreCase("body")
                || localName.equalsIgnoreCase("center")
                || localName.equalsIgnoreCase("h1")) {
            return;
        } else if (localName.equals("programme")) {
            // The new programme stays current until its end tag.
            currentProgramme = new XMLTVProgrammePojo();
            try {
                boolean isStart = false;
                boolean isStop = false;
                boolean isChannelId = false;
                if (attributes != null && attributes.getLength() != 0) {
                    int count = attributes.getLength();

                    for (int i = 0; i < count; i++) {

                        // Attributes are matched by local name, ignoring case; start and stop
                        // values are normalised the same way.
                        if (attributes.getLocalName(i) != null
                                && attributes.getLocalName(i).equalsIgnoreCase(
                                "start")) {
                            isStart = true;
                            try {
                                // The first 14 characters are read as yyyyMMddHHmmss and formatted
                                // back, so anything after them, such as a space and a time-zone
                                // offset, is dropped; parsing is lenient, so out-of-range fields
                                // roll over into the next unit before formatting.
                                sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                              long dv =  sdf.parse(
                                        attributes.getValue(i).substring(0, 14))
                                        .getTime();
                                String dvv = sdf.format(dv);
                                currentProgramme.setStart(dvv);
                            } catch (Exception e) {
                                // Reached when the value is shorter than 14 characters or not a
                                // date; the part before the first space is kept, or the whole
                                // value if it has no space.
                                if(attributes.getValue(i).contains(" ")){
                                    String dvv[] = attributes.getValue(i).split(" ");
                                    currentProgramme.setStart(dvv[0]);
                                }
                                else{
                                    currentProgramme.setStart(attributes.getValue(i));
                                }

                            }
                        } else if (attributes.getLocalName(i) != null
                                && attributes.getLocalName(i).equalsIgnoreCase(
                                "stop")) {
                            isStop = true;
                            try {
                                // Uses this object's sdf, created by loadEpg or by an earlier
                                // start attribute.
                                long dv  = sdf.parse(
                                        attributes.getValue(i).substring(0, 14))
                                        .getTime();
                                String dvv = sdf.format(dv);
                                currentProgramme.setStop(dvv);
                            } catch (Exception e) {
                                if(attributes.getValue(i).contains(" ")){
                                    String dvv[] = attributes.getValue(i).split(" ");
                                    currentProgramme.setStop(dvv[0]);
                                }
                                else{
                                    currentProgramme.setStop(attributes.getValue(i));
                                }
                            }
                        } else if (attributes.getLocalName(i) != null
                                && attributes.getLocalName(i).equalsIgnoreCase(
                                "channel")) {
                            isChannelId = true;
                            currentProgramme.setChannel(attributes.getValue(i));

                        }
                    }
                }
                // Absent attributes are stored as empty strings rather than left unset.
                if (!isStart)
                    currentProgramme.setStart("");
                if (!isStop)
                    currentProgramme.setStop("");
                if (!isChannelId)
                    currentProgramme.setChannel("");
            } catch (Exception e) {
                Log.e("honey", e.toString());
            }
        }
    }
}
