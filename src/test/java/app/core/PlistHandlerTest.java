/*
 * Parses DOC into a fresh CacheManager through PlistHandler before each test, and also installs
 * that cache as CacheManager.instance. The tests then read modules, presentations and events by id
 * and check how their references and attributes were filled. They also check GroupSet.current,
 * which the user-info element sets. GroupSet.current is cleared before parsing, so whatever the
 * tests see there comes from this document.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import app.model.Container;
import app.model.DatedItem;
import app.model.MediaGroup;
import app.model.Thumbnail;
import app.model.Widget;
import app.session.GroupSet;

/** The data step of opening a module: a content document parsed into CacheManager as XmlLoader does. */
@RunWith(RobolectricTestRunner.class)
public class PlistHandlerTest {
    /**
     * Module 30 refers to presentation 20, which refers to event 10 and author 5. The favourites
     * list presentations 20 and 99, and 99 has no presentation in the document. The two events are
     * not in date order.
     */
    static final String DOC = "<plist>"
            + "<event-list>"
            + "<event id=\"10\"><title>Spring</title><date-from>2026-03-01</date-from></event>"
            + "<event id=\"11\"><title>Winter</title><date-from>2026-01-15</date-from></event>"
            + "</event-list>"
            + "<author-list><author id=\"5\"><first-name>Ada</first-name><last-name>Byron</last-name></author></author-list>"
            + "<presentation-list><presentation id=\"20\"><title>Orbits</title>"
            + "<event-reference>10</event-reference><author-reference>5</author-reference></presentation></presentation-list>"
            + "<module-list><module id=\"30\"><name>Orbits video</name><presentation-reference>20</presentation-reference>"
            + "<composition-list><composition type=\"video\">"
            + "<kvsetting><item name=\"minviewpercent\" type=\"double\">80</item></kvsetting>"
            + "<media type=\"video/mp4\" src=\"https://app.example/media/sample.mp4\"/>"
            + "<slide width=\"640\" height=\"480\"><media type=\"image/png\" src=\"https://app.example/media/s1.png\"/>"
            + "<transcript><text time=\"1.5\">Hello</text></transcript></slide>"
            + "</composition></composition-list></module></module-list>"
            + "<user-info id=\"7\" level=\"1\"><favorites>"
            + "<presentation-reference>20</presentation-reference><presentation-reference>99</presentation-reference>"
            + "</favorites></user-info>"
            + "</plist>";

    CacheManager cache;

    @Before
    public void setUp() throws Exception {
        // GroupSet.current is static, so clearing it keeps a value left by an earlier test from
        // passing the userId and favourite checks.
        GroupSet.current = null;
        cache = new CacheManager();
        // Also put in the static instance, for code that looks the cache up there during parsing.
        CacheManager.instance = cache;
        SAXParserFactory.newInstance().newSAXParser().parse(
                new InputSource(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8))),
                new PlistHandler(cache, 5));
    }

    @Test
    public void contentDocumentFillsTheCache() throws Exception {
        Widget module = (Widget) cache.modules.findById(30);
        assertEquals(20, module.presentationId);
        MediaGroup video = (MediaGroup) module.findComponent(MediaGroup.class);
        assertEquals("https://app.example/media/sample.mp4", video.media.uri.toString());
        // The item's type attribute "double" makes the stored value a Double, so 80 reads back as
        // 80.0.
        assertEquals(80.0, (Double) video.getAttribute("minviewpercent"), 0.0);
        // The first slide of the video composition; its width comes from the slide's width
        // attribute, and its first entry is the transcript text.
        Container slide = video.getValue(0);
        assertEquals(640, slide.width);
        assertEquals("Hello", slide.entries.entries.get(0).name);

        Thumbnail presentation = (Thumbnail) cache.presentations.findById(20);
        assertEquals("Orbits", presentation.title);
        assertEquals(10, presentation.eventId);
        assertEquals(5, presentation.authorId);

        DatedItem event = (DatedItem) cache.events.findById(10);
        // Both sides parse "2026-03-01" with the same pattern in the default time zone, so the
        // comparison does not depend on the zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2026-03-01"), event.date);
        assertNotNull(((DatedItem) cache.events.findById(11)).date);

        assertEquals(7, GroupSet.current.userId);
    }

    @Test
    public void favouriteOfAnUnknownPresentationIsDropped() {
        // Of the favourites 20 and 99, only 20 has a presentation in DOC, so it is the one id
        // left.
        assertEquals(Collections.singleton(20), GroupSet.current.favoriteIds);
    }
}
