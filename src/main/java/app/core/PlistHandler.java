/*
 * Builds the in-memory model from a plist-style XML document as a SAX callback handler, filling
 * the lists held by a CacheManager. startElement pushes a numeric id for each tag onto tagIds, and
 * matchPath compares the whole open-tag stack with a fixed path, so every decision depends on
 * exact nesting. An entry path such as plist/presentation-list/presentation creates an item,
 * registers it in the matching CacheManager list and sets state. That state then selects which
 * child elements endElement reads from the collected character text. Compositions, slides,
 * regions, animation frames and transcripts are built in startElement and finished in endElement
 * through currentModule and currentSlide, and endDocument reindexes every list under the
 * CacheManager lock.
 */
package app.core;

import app.model.AttributeList;
import app.model.Badge;
import app.model.Bookmark;
import app.model.Caption;
import app.model.Container;
import app.model.DatedItem;
import app.model.EntryComparator;
import app.model.EntryList;
import app.model.Frame;
import app.model.Item;
import app.model.ItemList;
import app.model.LayerComparator;
import app.model.Marker;
import app.model.MediaGroup;
import app.model.MediaItem;
import app.model.MediaItem.MediaType;
import app.model.Region;
import app.model.SequencedList;
import app.model.SortedStore;
import app.model.Tag;
import app.model.Thumbnail;
import app.model.Transform;
import app.model.TypedList;
import app.model.UrlGroup;
import app.model.Widget;
import app.model.ZItem;
import app.billing.security.BillingSecurityException;
import app.session.GroupSet;
import rational.Fraction;
import rational.FractionPair;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * startDocument resets the tag stack, depth and text but not tagIdMap, so one handler reused for
 * several documents keeps its tag ids; they stay consistent because ids only ever come from tagId.
 */
public class PlistHandler extends DefaultHandler {

    /**
     * Receives every parsed entry through its lists' putItem calls and the top-level kvsetting
     * values through storeValue; its lock also guards reads of presentations and the reindexing in
     * endDocument.
     */
    public CacheManager store;
    /**
     * Compared only against 1 and 2: level 1 clears the caches when plist/event-list opens, and
     * level 2 gives a favorites element under user-info a new, empty id set.
     */
    public int level;

    /**
     * Entry opened by the latest top-level list element, as returned by putItem; endElement casts
     * it to the type implied by state, so state and currentItem must always be changed together.
     */
    public Item currentItem;

    /**
     * Composition most recently opened in the current module; slides, media and regions nested in
     * a composition are attached to it.
     */
    public AttributeList currentModule;
    /**
     * Slide that receives media, transcript entries and animation data; set both by composition
     * slides and by indexed-slide elements.
     */
    public Container currentSlide;

    /**
     * Selects the branch: 1 group, 2 event, 3 content type, 4 presentation, 5 session, 6 module, 7
     * topic, 8 user-info, 9 author, 10 indexed slides, and 0 between entries.
     */
    public int state = 0;
    /**
     * Number of currently open elements, which is also the next free slot in tagIds.
     */
    public int depth = 0;
    /**
     * Stack of tag ids for the open elements, index 0 holding the root; it starts at 50 slots and
     * grows by doubling in startElement.
     */
    public short tagIds[];
    /**
     * Character content of the current element; it is cleared at every start and end tag, so a
     * parent element keeps only the text that follows its last child.
     */
    public StringBuffer text;

    /**
     * Key, value type and optional separator of the kvsetting item being read, captured at its
     * start tag by readKeyValue and consumed by storeValue at its end tag.
     */
    public String attrName;
    public String attrType;
    public String separator;

    /**
     * Maps each tag name to a short id starting at 1, handed out in first-seen order by tagId.
     */
    public Map<String, Short> tagIdMap;

    public PlistHandler(CacheManager cacheManager, int level) {
        this.store = cacheManager;
        this.level = level;
        this.tagIdMap = new HashMap<String, Short>();
    }

    /**
     * A missing attribute yields null; a null separator makes storeValue keep a single value
     * instead of a list, while the type must be present because convertValue calls
     * equalsIgnoreCase on it.
     */
    public final void readKeyValue(Attributes attributes) {
        String type = attributes.getValue("type");
        String name = attributes.getValue("name");
        this.separator = attributes.getValue("separator");
        this.attrName = name;
        this.attrType = type;
    }

    /**
     * The MIME prefix of the type attribute picks image, audio or video; any other prefix leaves
     * the media type as it was.
     */
    public final void readMedia(MediaItem mediaItem, Attributes attributes) {
        if (attributes.getValue("type").startsWith("image/"))
            mediaItem.type = MediaType.IMAGE;
        else if (attributes.getValue("type").startsWith("audio/"))
            mediaItem.type = MediaType.AUDIO;
        else if (attributes.getValue("type").startsWith("video/")) {
            mediaItem.type = MediaType.VIDEO;
        }
        // An unparsable src leaves the uri unchanged instead of aborting the whole parse.
        try {
            mediaItem.uri = new URI(attributes.getValue("src"));
        } catch (URISyntaxException e) {
        }
        String fileSize = attributes.getValue("filesize");
        if (fileSize != null) {
            int filesize = Integer.parseInt(fileSize);
        }

        // The timescale is read only when timestart is present; without timestart both fractions
        // below get denominator 0.
        int timeScale = 0;
        if (attributes.getValue("timestart") != null)
            timeScale = Integer.parseInt(attributes.getValue("timescale"));
        Fraction offset = new Fraction(0, timeScale);
        Fraction duration = new Fraction(0, timeScale);
        if (attributes.getValue("timestart") != null)
            offset = new Fraction(Long.parseLong(attributes
                    .getValue("timestart")), timeScale);
        if (attributes.getValue("timeend") != null)
            duration = new Fraction(Long.parseLong(attributes
                    .getValue("timeend")), timeScale);
        // timeend is an end point, so with a positive numerator the stored length is end minus
        // start: timestart 300, timeend 900 and timescale 600 give offset 300/600 and length
        // 600/600. Without timeend, or with a non-positive one, the second value is that duration
        // as is.
        if (duration.numerator > 0L)
            mediaItem.range = new FractionPair(offset, duration.subtract(offset));
        else {
            mediaItem.range = new FractionPair(offset, duration);
        }
    }

    @Override
    public void characters(char[] ch, int offset, int length) {
        // SAX may deliver one text node in several calls, so chunks are appended rather than
        // assigned.
        this.text.append(ch, offset, length);
    }

    @Override
    public void endDocument() {
        // Each of the eight lists rebuilds its index once, after every entry of the document has
        // been added by putItem, rather than after each single insert.
        CacheManager cm = this.store;
        synchronized (cm) {
            cm.groups.rebuildIndex();
            cm.events.rebuildIndex();
            cm.contentTypes.rebuildIndex();
            cm.modules.rebuildIndex();
            cm.presentations.rebuildIndex();
            cm.authors.rebuildIndex();
            cm.topics.rebuildIndex();
            cm.sessions.rebuildIndex();
        }
    }

    /**
     * When the parser pops a tag off the stack, the tag's text content is
     * stored in the current item. Values the model keeps no field for are
     * only parsed.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // These checks run while the closing tag is still on the stack, so the path includes the
        // element being closed. Closing an entry resets state to 0 before the switch, so the
        // switch below never runs for the entry tag itself.
        if ((matchPath("plist", "group-list", "group"))
                || (matchPath("plist", "event-list", "event"))) {
            this.state = 0;
            this.currentItem = null;
        } else if (matchPath("plist", "kvsetting", "item")) {
            // Top-level settings go straight into the CacheManager, using the key and type
            // captured at the item's start tag.
            storeValue(this.store);
        } else if ((matchPath("plist", "content-type-list", "content-type"))
                || (matchPath("plist", "presentation-list", "presentation"))
                || (matchPath("plist", "author-list", "author"))
                || (matchPath("plist", "session-list", "session"))
                || (matchPath("plist", "topic-list", "topic"))) {
            this.state = 0;
            this.currentItem = null;
        } else if ((matchPath("plist", "module-list", "module"))
                || (matchPath("plist", "indexed-slides-list"))) {
            // Closing a module or the indexed-slides list also forgets the open composition and
            // slide, so later content cannot attach to them.
            this.state = 0;
            this.currentItem = null;
            this.currentModule = null;
            this.currentSlide = null;
        } else if (matchPath("plist", "user-info")) {
            this.state = 0;
            this.currentItem = null;
        }

        // Most branches match the child by qName alone, at any depth inside the entry; case 6 also
        // uses full paths because names such as title, text and item recur at several depths, and
        // case 8 matches only by path.
        switch (this.state) {
            case 1:
                Tag tag = (Tag) this.currentItem;
                if (qName.equals("title")) {
                    this.text.toString();
                } else if (qName.equals("event-count")) {
                    // Values read only for checking still throw: a non-numeric event-count raises
                    // NumberFormatException, which propagates out of the SAX parse.
                    Integer.parseInt(this.text.toString());
                } else if (qName.equals("logo")) {
                    try {
                        new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                } else if (qName.equals("home-url")) {
                    try {
                        new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                }
                break;
            case 2:
                DatedItem event = (DatedItem) this.currentItem;
                if (qName.equals("title"))
                    this.text.toString();
                else if (qName.equals("group-reference")) {
                    Integer.parseInt(this.text.toString());
                } else if (qName.equals("location")) {
                    this.text.toString();
                } else if (qName.equals("date-from")) {
                    // A new format is built per element; only date-from is stored, into
                    // event.date, and text that does not parse leaves the previous date in place.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd", Locale.ENGLISH);
                    try {
                        event.date = dateFormat.parse(this.text
                                .toString());
                    } catch (ParseException e) {
                    }

                } else if (qName.equals("date-to")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd", Locale.ENGLISH);
                    try {
                        dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }

                } else if (qName.equals("logo-small")) {
                    // Empty text is skipped before the URI check, so an empty logo-small is
                    // accepted silently.
                    String logoSmall = this.text.toString();
                    if (!logoSmall.equals("")) {
                        try {
                            new URI(logoSmall);
                        } catch (URISyntaxException e) {
                        }
                    }
                }
                break;
            case 3:
                Bookmark bookmark = (Bookmark) this.currentItem;
                if (qName.equals("title")) {
                    this.text.toString();
                } else if ((qName.equals("group-reference"))
                        || (qName.equals("event-reference"))
                        || (qName.equals("total"))) {
                    Integer.parseInt(this.text.toString());
                }
                break;
            case 4:
                Thumbnail presentation = (Thumbnail) this.currentItem;
                if (qName.equals("title")) {
                    presentation.title = this.text.toString();
                } else if (qName.equals("event-reference")) {
                    // event-reference is kept in eventId and author-reference in authorId.
                    presentation.eventId = Integer.parseInt(this.text.toString());
                } else if (qName.equals("author-reference")) {
                    int authorId = Integer.parseInt(this.text.toString());
                    // Zero means no author. The lookup goes through CacheManager.getInstance(),
                    // not this.store, and a BillingSecurityException leaves author as it was.
                    if (authorId != 0) {
                        presentation.authorId = authorId;
                        try {
                            CacheManager cm = CacheManager.getInstance();
                            Caption caption = (Caption) cm.authors
                                    .findById(authorId);
                            presentation.author = new WeakReference<Caption>(
                                    caption);
                        } catch (BillingSecurityException e) {
                        }
                    }
                } else if (qName.equals("session-reference")) {
                    int sessionRef = Integer.parseInt(this.text.toString());
                    if (sessionRef != 0) {
                        try {
                            CacheManager cm = CacheManager.getInstance();
                            Badge badge = (Badge) cm.sessions
                                    .findById(sessionRef);
                            new WeakReference<Badge>(badge);
                        } catch (BillingSecurityException e) {
                        }
                    }
                } else if (qName.equals("topic-reference")) {
                    int topicId = Integer.parseInt(this.text.toString());
                    if (topicId != 0) {
                        // The topic id is kept in topicId before the lookup, so it is set even if
                        // the lookup throws.
                        presentation.topicId = topicId;
                        try {
                            CacheManager cm = CacheManager.getInstance();
                            Marker topic = (Marker) cm.topics
                                    .findById(presentation.topicId);
                            new WeakReference<Marker>(topic);
                        } catch (BillingSecurityException e) {
                        }
                    }
                } else if ((qName.equals("disclosure"))
                        || (qName.equals("identifier"))) {
                    this.text.toString();
                } else if (qName.equals("publish-date")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }
                } else if (qName.equals("url")) {
                    try {
                        new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                }
                break;
            case 5:
                Badge session = (Badge) this.currentItem;
                if (qName.equals("title"))
                    this.text.toString();
                else if (qName.equals("date")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        dateFormat.parse(this.text.toString());
                    } catch (ParseException e) {
                    }

                } else if (qName.equals("event-reference")) {
                    Integer.parseInt(this.text.toString());
                }
                break;
            case 6:
                Widget module = (Widget) this.currentItem;
                if (qName.equals("name")) {
                    this.text.toString();
                }
                // Matched by tag name, so a presentation-reference at any depth inside the module
                // sets presentationId, and the last one read wins.
                if (qName.equals("presentation-reference")) {
                    int presentationId = Integer.parseInt(this.text.toString());
                    module.presentationId = presentationId;
                } else if (qName.equals("poster")) {
                    try {
                        new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                } else if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "kvsetting", "item")) {
                    // startElement appended the open composition as the last component, so the
                    // last component is where its kvsetting values belong.
                    AttributeList target = module
                            .getComponent(module.componentCount() - 1);
                    storeValue(target);
                } else if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "region",
                        "composition", "kvsetting", "item")) {
                    // Values of a region's nested composition go to the children list that
                    // startElement created for the newest region of the module's UrlGroup.
                    UrlGroup group = (UrlGroup) module.findComponent(UrlGroup.class);
                    Region region = (Region) group.getValue(group.valueCount() - 1);
                    AttributeList target = region.children;
                    storeValue(target);
                } else if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "region")) {
                }
                if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "region", "title")) {
                    // Region titles and types are written to the newest region, which is the one
                    // opened by the enclosing region start tag.
                    UrlGroup group = (UrlGroup) module.findComponent(UrlGroup.class);
                    Region region = (Region) group.getValue(group.valueCount() - 1);
                    region.title = this.text.toString();
                } else if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "region", "type")) {
                    UrlGroup group = (UrlGroup) module.findComponent(UrlGroup.class);
                    Region region = (Region) group.getValue(group.valueCount() - 1);
                    region.type = this.text.toString();
                } else if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "slide", "transcript",
                        "text")) {
                    // The transcript text start tag added an entry with an empty name; here the
                    // same entry is reached through the last value of the last component, and its
                    // collected text becomes the name.
                    AttributeList<?> list = module.getComponent(module.componentCount() - 1);
                    Container container = (Container) list.getValue(list.valueCount() - 1);
                    EntryList entries = container.entries;
                    EntryList.Entry entry = (EntryList.Entry) entries.entries
                            .get(entries.entries.size() - 1);
                    entry.name = this.text.toString();
                }
                // Entries are appended in document order, so they are sorted once when the
                // transcript closes; a transcript with zero or one entry is left as is.
                if (matchPath("plist", "module-list", "module",
                        "composition-list", "composition", "slide", "transcript")) {
                    AttributeList<?> list = (AttributeList<?>) module
                            .getComponent(module.componentCount() - 1);
                    Container container = (Container) list.getValue(list.valueCount() - 1);
                    EntryList entries = container.entries;
                    if (entries.entries.size() > 1)
                        Collections.sort(entries.entries,
                                new EntryComparator(entries));
                }
                break;
            case 7:
                Marker marker = (Marker) this.currentItem;
                if (qName.equals("title"))
                    this.text.toString();
                else if (qName.equals("date")) {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        sdf.parse(this.text.toString());
                    } catch (ParseException e) {
                    }

                } else if (qName.equals("event-reference")) {
                    Integer.parseInt(this.text.toString());
                }
                break;
            case 8:
                GroupSet groupSet = (GroupSet) this.currentItem;
                if (matchPath("plist", "user-info", "favorites",
                        "presentation-reference")) {
                    // A non-numeric reference throws before the groupSet lock is taken, and the
                    // presentations list is fetched under the CacheManager lock like in
                    // startElement.
                    int presentationId = Integer.parseInt(this.text.toString());
                    synchronized (groupSet) {
                        // only presentations known to the cache become favorites
                        try {
                            CacheManager cm = CacheManager.getInstance();
                            ItemList presentations;
                            synchronized (cm) {
                                presentations = cm.presentations;
                            }
                            Thumbnail thumbnail = (Thumbnail) presentations
                                    .findById(presentationId);

                            // The id is added whenever the lookup returns without
                            // BillingSecurityException. favoriteIds holds a fresh set only if the
                            // favorites start tag came at level 2.
                            groupSet.favoriteIds.add(presentationId);
                        } catch (BillingSecurityException e) {

                        }
                    }

                }
                break;
            case 9:
                // Of the author fields, only first and last name are kept on the Caption; the
                // others are parsed and dropped.
                Caption author = (Caption) this.currentItem;
                if (qName.equals("title")) {
                    this.text.toString();
                } else if (qName.equals("first-name"))
                    author.firstName = this.text.toString();
                else if (qName.equals("last-name"))
                    author.lastName = this.text.toString();
                else if ((qName.equals("country"))
                        || (qName.equals("biography"))) {
                    this.text.toString();
                } else if (qName.equals("picture")) {
                    try {
                        new URI(this.text.toString());
                    } catch (URISyntaxException e) {
                    }
                }
                break;
        }

        // The stack is popped only after the switch so the path checks above still see the closing
        // element; clearing text keeps the child's text out of its parent.
        this.depth -= 1;
        this.text.setLength(0);
    }

    @Override
    public void startDocument() {
        // Per-document state starts fresh here: an empty text buffer, a 50-slot tag stack and
        // depth 0.
        this.text = new StringBuffer();
        this.tagIds = new short[50];
        this.depth = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        // A full stack doubles, so the 51st nested element grows the array from 50 to 100 slots.
        if (this.depth >= this.tagIds.length) {
            this.tagIds = Arrays.copyOf(this.tagIds, this.tagIds.length * 2);
        }
        // The id is pushed before any path check so matchPath sees the element that just opened.
        this.tagIds[this.depth] = tagId(qName);
        this.depth += 1;
        // Text collected so far belongs to the parent and is discarded here.
        this.text.setLength(0);
        // Each list entry is built from its id attribute and replaced in currentItem by what
        // putItem returns, so later fields are written to that returned object.
        if (matchPath("plist", "group-list", "group")) {
            this.state = 1;
            // Opening a group drops any indexed-slide store.
            this.store.indexedSlides = null;
            // A missing or non-numeric id attribute throws NumberFormatException, which stops the
            // parse.
            Tag tag = new Tag(Integer.parseInt(attributes.getValue("id")));
            this.currentItem = tag;
            ItemList itemList = this.store.groups;
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "kvsetting", "item")) {
            // Only the key data is read now; the value is the element's text, stored when the item
            // closes.
            readKeyValue(attributes);
        } else if (matchPath("plist", "event-list", "event")) {
            this.state = 2;
            DatedItem event = new DatedItem(Integer.parseInt(attributes
                    .getValue("id")));
            ItemList itemList = this.store.events;
            this.currentItem = event;
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "content-type-list", "content-type")) {
            this.state = 3;
            Bookmark bookmark = new Bookmark(Integer.parseInt(attributes
                    .getValue("id")));
            ItemList itemList = this.store.contentTypes;
            this.currentItem = bookmark;
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "author-list", "author")) {
            this.state = 9;
            Caption caption = new Caption(Integer.parseInt(attributes
                    .getValue("id")));
            ItemList itemList = this.store.authors;
            this.currentItem = caption;
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "presentation-list", "presentation")) {
            this.state = 4;
            this.currentItem = new Thumbnail(Integer.parseInt(attributes
                    .getValue("id")));
            CacheManager cm = this.store;
            ItemList itemList;
            // The presentations list is read under the CacheManager lock, the same lock endDocument holds
            // while reindexing.
            synchronized (cm) {
                itemList = cm.presentations;
            }
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "session-list", "session")) {
            this.state = 5;
            Badge session = new Badge(Integer.parseInt(attributes
                    .getValue("id")));
            ItemList itemList = this.store.sessions;
            this.currentItem = session;
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "topic-list", "topic")) {
            this.state = 7;
            Marker marker = new Marker(Integer.parseInt(attributes
                    .getValue("id")));
            ItemList itemList = this.store.topics;
            this.currentItem = marker;
            this.currentItem = itemList.putItem(this.currentItem);
        } else if (matchPath("plist", "module-list", "module")) {
            this.state = 6;
            Widget module = new Widget(Integer.parseInt(attributes
                    .getValue("id")));
            ItemList itemList = this.store.modules;
            this.currentItem = module;
            this.currentItem = itemList.putItem(this.currentItem);
            this.currentModule = null;
        } else if (matchPath("plist", "user-info")) {
            this.state = 8;
            int userId = Integer.parseInt(attributes.getValue("id"));
            GroupSet groupSet = GroupSet.current;
            // An existing GroupSet.current is reused. userId only seeds a new one, while the userId
            // field is always set from the id.
            if (groupSet == null)
                groupSet = GroupSet.current = new GroupSet(userId);
            // The level attribute must be present and numeric, since parsing it throws otherwise.
            Integer.parseInt(attributes.getValue("level"));
            groupSet.userId = Integer.parseInt(attributes.getValue("id"));
            this.currentItem = groupSet;
        } else if ((matchPath("plist", "event-list")) && (this.level == 1)) {
            this.store.clearCaches();
        } else if (matchPath("plist", "indexed-slides-list")) {
            this.state = 10;
            // Each indexed-slides-list starts a fresh indexedSlides store, and state 10 stays until that
            // list closes.
            this.store.indexedSlides = new SortedStore();
        }

        // Tested after the branch above, so the list's own start tag and all its descendants are
        // handled with state 10 already set.
        if (this.state == 10) {
            if (matchPath("plist", "indexed-slides-list", "indexed-slide")) {
                SortedStore indexedSlides = this.store.indexedSlides;
                ZItem zItem = new ZItem();
                this.currentSlide = zItem;

                // All four attributes must parse as integers, although only index, no and module
                // are stored on the slide.
                int id = Integer.parseInt(attributes.getValue("id"));
                int zIndex = Integer.parseInt(attributes.getValue("index"));
                int number = Integer.parseInt(attributes.getValue("no"));
                int moduleId = Integer.parseInt(attributes.getValue("module"));

                zItem.zIndex = zIndex;
                zItem.slideNumber = number;
                zItem.moduleId = moduleId;

                // vidurl arrives URL-encoded and is decoded with the platform default charset
                // before becoming the slide's video URI; a bad URI prints a stack trace and
                // parsing goes on.
                String videoUrl = URLDecoder
                        .decode(attributes.getValue("vidurl"));
                MediaItem mediaItem = new MediaItem();
                try {
                    mediaItem.uri = new URI(videoUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                mediaItem.type = MediaType.VIDEO;
                zItem.children.add(mediaItem);
                // The list is re-sorted after every insert so it stays ordered by LayerComparator
                // whatever order the slides arrive in; n slides cost n sorts.
                indexedSlides.values.add(zItem);
                Collections.sort(indexedSlides.values, new LayerComparator(indexedSlides));
            }

            // Thumbnail media attach to the slide opened by the enclosing indexed-slide element.
            if (matchPath("plist", "indexed-slides-list", "indexed-slide",
                    "thumbnail", "media")) {
                Container slide = this.currentSlide;
                MediaItem mediaItem = new MediaItem();
                readMedia(mediaItem, attributes);
                slide.children.add(mediaItem);
            }
        }

        // Module content is built here, each branch relying on the composition or slide that an
        // enclosing start tag already created.
        if (this.state == 6) {
            if (matchPath("plist", "module-list", "module", "composition-list",
                    "composition")) {
                // type is expected to be still, video or poster, mapping to SequencedList,
                // MediaGroup and UrlGroup respectively.
                String type = attributes.getValue("type");
                String eposterimg = attributes.getValue("eposterimg");
                String name = attributes.getValue("name");

                TypedList module = null;
                if (type.equals("still"))
                    module = new SequencedList();
                else if (type.equals("video"))
                    module = new MediaGroup();
                else if (type.equals("poster"))
                    module = new UrlGroup();

                Widget widget = (Widget) this.currentItem;
                // a new composition replaces the existing one of the same kind
                TypedList target = null;
                // Components are compared by exact class, so each widget keeps at most one
                // composition of each kind; when none matches, target stays null.
                for (TypedList component : widget.components) {
                    if (module.getClass() == component.getClass()) {
                        target = component;
                        break;
                    }
                }
                widget.components.remove(target);

                // The new composition takes the widget's level and is appended last, which
                // endElement relies on when it reads the last component; clearValues makes it
                // start empty.
                module.level = widget.level;
                widget.components.add(module);
                this.currentModule = module;
                module.clearValues();

                // Poster compositions keep the eposterimg attribute as their url, which is null
                // when the attribute is absent.
                if (type.equals("poster")) {

                    UrlGroup poster = (UrlGroup) currentModule;
                    poster.url = eposterimg;
                }
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "kvsetting", "item")) {
                readKeyValue(attributes);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "media")) {
                // Media directly under a composition are kept only for video compositions, each
                // one overwriting the media field of the module's MediaGroup.
                if (this.currentModule instanceof MediaGroup) {
                    MediaGroup mediaGroup = (MediaGroup) ((Widget) this.currentItem)
                            .findComponent(MediaGroup.class);
                    MediaItem mediaItem = new MediaItem();
                    readMedia(mediaItem, attributes);
                    mediaGroup.media = mediaItem;
                }
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide")) {
                Container slide;
                // Slides of still compositions are Frames so they can take anim-pointer data;
                // other kinds use plain Containers.
                if ((this.currentModule instanceof SequencedList))
                    slide = new Frame();
                else {
                    slide = new Container();
                }
                // width and height are stored on the slide. When width is present,
                // height must be too.
                if (attributes.getValue("width") != null) {
                    int width = Integer.parseInt(attributes.getValue("width"));
                    int height = Integer.parseInt(attributes
                            .getValue("height"));
                    slide.width = width;
                    slide.height = height;
                }
                // The slide is appended to the composition opened by the enclosing start tag and
                // becomes the target of its nested media and transcript.
                this.currentModule.addValue(slide);
                this.currentSlide = slide;
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide", "media")) {
                // Slide media and thumbnail media both go into the same children list of the
                // current slide, in document order.
                Container slide = this.currentSlide;
                MediaItem mediaItem = new MediaItem();
                readMedia(mediaItem, attributes);
                slide.children.add(mediaItem);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide",
                    "thumbnail", "media")) {
                Container slide = this.currentSlide;
                MediaItem mediaItem = new MediaItem();
                readMedia(mediaItem, attributes);
                slide.children.add(mediaItem);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide", "transcript")) {
                // A transcript start gives the slide a new, empty entry list, replacing any
                // earlier one.
                this.currentSlide.entries = new EntryList();
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide", "anim-pointer")) {
                // This is valid only in a still composition, whose slides are Frames. Each
                // anim-pointer starts fresh transforms and frameIds lists; framecount goes to
                // frameCount and rate to frameRate.
                Frame slide = (Frame) this.currentSlide;
                int frameCount = Integer.parseInt(attributes
                        .getValue("framecount"));
                float frameRate = Float.parseFloat(attributes.getValue("rate"));
                slide.animated = true;
                slide.frameCount = frameCount;
                slide.transforms = new Vector<Transform>();
                slide.frameIds = new ArrayList<Integer>();
                slide.frameRate = frameRate;
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide", "anim-pointer",
                    "trans")) {
                Frame slide = (Frame) this.currentSlide;
                // frm must be numeric; it becomes the transform's order and is also appended to
                // frameIds, and since remove entries do the same, transforms and frameIds stay
                // equal in length and index-aligned.
                int frameNo = Integer.parseInt(attributes.getValue("frm"));
                Transform transform = new Transform();
                transform.order = frameNo;

                transform.hasMatrix = false;
                String a = attributes.getValue("a");
                // Without an a attribute the matrix fields stay unset and hasMatrix stays false.
                if ((a == null) || (a.equals(""))) {
                } else {
                    String aText = attributes.getValue("a");
                    String bText = attributes.getValue("b");
                    String cText = attributes.getValue("c");
                    String dText = attributes.getValue("d");
                    String txText = attributes.getValue("tx");
                    String tyText = attributes.getValue("ty");

                    synchronized (transform) {
                        transform.a = aText;
                        transform.b = bText;
                        transform.c = cText;
                        transform.d = bText;
                        transform.tx = txText;
                        transform.ty = tyText;
                    }

                    // These assignments are the values that remain. The d field ends as the d
                    // attribute, and hasMatrix marks that a matrix was given.
                    transform.a = attributes.getValue("a");
                    transform.b = attributes.getValue("b");
                    transform.c = attributes.getValue("c");
                    transform.d = attributes.getValue("d");
                    transform.tx = attributes.getValue("tx");
                    transform.ty = attributes.getValue("ty");
                    transform.hasMatrix = true;
                }
                // Alpha is independent of the matrix: alpha 0.5 sets hasAlpha and stores 0.5,
                // while a missing or empty alpha leaves hasAlpha false. Trans entries are never
                // hidden.
                transform.hasAlpha = false;
                String alpha = attributes.getValue("alpha");
                if ((alpha != null) && (!alpha.equals(""))) {
                    transform.hasAlpha = true;
                    transform.alpha = Double.parseDouble(alpha);
                }
                transform.hidden = false;

                slide.transforms.add(transform);
                slide.frameIds.add(transform.order);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide", "anim-pointer",
                    "remove")) {
                Frame slide = (Frame) this.currentSlide;
                int frameNo = Integer.parseInt(attributes.getValue("frm"));
                Transform transform = new Transform();
                transform.order = frameNo;
                // Remove entries carry only a frame number. They differ from trans entries by
                // having hidden set to true.
                transform.hidden = true;

                slide.transforms.add(transform);
                slide.frameIds.add(transform.order);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "region")) {
                // All six attributes must be numeric; the index attribute is passed to the
                // constructor but replaced just below.
                int id = Integer.parseInt(attributes.getValue("id"));
                int x = Integer.parseInt(attributes.getValue("x"));
                int y = Integer.parseInt(attributes.getValue("y"));
                int w = Integer.parseInt(attributes.getValue("w"));
                int h = Integer.parseInt(attributes.getValue("h"));
                int index = Integer.parseInt(attributes.getValue("index"));
                Region region = new Region(id, x, y, w, h, index);
                UrlGroup group = (UrlGroup) this.currentModule;
                // A region's index is its position in the poster's values, so the third region
                // gets 2 whatever its index attribute said.
                region.index = group.values.size();
                group.values.add(region);
                String title = String.valueOf(id);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "region", "composition")) {
                // The newest region gets a fresh children list, which the kvsetting items inside
                // this nested composition fill at their end tags.
                UrlGroup group = (UrlGroup) this.currentModule;
                Region region = (Region) group
                        .getValue(group.valueCount() - 1);
                region.children = new AttributeList<>();
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "region",
                    "composition", "kvsetting", "item")) {
                UrlGroup group = (UrlGroup) this.currentModule;
                Region region = (Region) group
                        .getValue(group.valueCount() - 1);
                AttributeList<?> target = region.layers;
                // Captures the key data only; the value is stored into the region's children when
                // the item closes.
                readKeyValue(attributes);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "region",
                    "composition", "slide")) {
                UrlGroup group = (UrlGroup) this.currentModule;
                Region region = (Region) group
                        .getValue(group.valueCount() - 1);
                // Region slides are plain Containers added to the region's layers; currentSlide is
                // not changed, so their media are found by position instead.
                AttributeList target = region.layers;

                Container slide = new Container();
                if (attributes.getValue("width") != null) {
                    int width = Integer.parseInt(attributes.getValue("width"));
                    int height = Integer.parseInt(attributes
                            .getValue("height"));
                    slide.width = width;
                    slide.height = height;
                }
                target.addValue(slide);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "region",
                    "composition", "slide", "media")) {
                // Media attach to the newest slide in the newest region's layers.
                UrlGroup group = (UrlGroup) this.currentModule;
                Region region = (Region) group
                        .getValue(group.valueCount() - 1);
                AttributeList<?> target = region.layers;
                Container slide = (Container) target
                        .getValue(target.valueCount() - 1);
                MediaItem mediaItem = new MediaItem();
                readMedia(mediaItem, attributes);
                slide.children.add(mediaItem);
            } else if (matchPath("plist", "module-list", "module",
                    "composition-list", "composition", "slide", "transcript",
                    "text")) {
                EntryList entries = this.currentSlide.entries;
                // time is in seconds and becomes whole milliseconds by truncation: time 12.3456
                // gives position 12345.
                int position = (int) (Double
                        .parseDouble(attributes.getValue("time")) * 1000.0D);
                EntryList.Entry entry = new EntryList.Entry();
                // The name is filled from the element text in endElement; entries pile up in
                // document order and are sorted when the transcript closes.
                entry.name = "";
                entry.position = position;
                entries.entries.add(entry);
            }
        }
        // At level 2 each favorites element discards earlier favorites by starting a new set that
        // case 8 of endElement then fills.
        if (this.state == 8) {
            if ((this.level == 2) && (qName.equals("favorites"))) {
                GroupSet group = (GroupSet) this.currentItem;
                group.favoriteIds = new TreeSet<Integer>();
            }
        } else if ((this.state == 1) && (qName.equals("ispublic"))) {
            Tag group = (Tag) this.currentItem;
            int isPublic = Integer.parseInt(attributes.getValue("value"));
        }

        if ((this.state == 9) && (qName.equals("country"))) {
            Caption author = (Caption) this.currentItem;
            String code = attributes.getValue("code");
        }
    }

    /**
     * With a separator the text is split as a regular expression and each part converted:
     * separator "," with type integer and text "1,2,,3" stores [1, 2, 0, 3], while text "," yields
     * no parts and an empty list. Without a separator one converted value is stored; a null result
     * from an unknown type stores nothing, but a list containing nulls is still stored.
     */
    public final void storeValue(ValueStore valueStore) {
        Object value;
        if (this.separator != null) {
            List<Object> valueSet = new ArrayList<Object>();
            value = valueSet;
            String[] parts = this.text.toString().split(this.separator);
            if (parts.length > 0)
                for (int index = 0; index < parts.length; index++)
                    valueSet.add(convertValue(this.attrType, parts[index]));
        } else {
            value = convertValue(this.attrType, this.text.toString());
        }
        if (value != null)
            valueStore.put(this.attrName, value);
    }

    /**
     * type must be non-null. For bool, empty is false, 1 is true and anything else is true only
     * for true in any letter case, so yes gives false. For integer and double, empty gives 0 and
     * other text must parse or NumberFormatException is thrown. string keeps the text, and any
     * other type gives null.
     */
    public final Object convertValue(String type, String rawValue) {
        Object value = rawValue;
        if (type.equalsIgnoreCase("bool"))
            value = rawValue.equalsIgnoreCase("") ? new Boolean(false)
                    : rawValue.equalsIgnoreCase("1") ? new Boolean(true)
                    : Boolean.valueOf(rawValue);
        else if (type.equalsIgnoreCase("integer"))
            value = rawValue.equalsIgnoreCase("") ? new Long(0L) : Long.valueOf(
                    rawValue);
        else if (!type.equalsIgnoreCase("string")) {
            if (type.equalsIgnoreCase("double"))
                value = rawValue.equalsIgnoreCase("") ? new Double(0.0D)
                        : Double.valueOf(rawValue);
            else
                value = null;
        }
        return value;
    }

    /**
     * Ids are the map size plus one, so the first name gets 1 and the second 2, and 0 never names
     * a tag. Looking up an unknown name registers it, which matchPath does for path names not yet
     * seen in the document.
     */
    public final short tagId(String tagName) {
        short tagId;
        if (!this.tagIdMap.containsKey(tagName)) {
            tagId = (short) (this.tagIdMap.size() + 1);
            this.tagIdMap.put(tagName, tagId);
            return tagId;
        }
        return this.tagIdMap.get(tagName).shortValue();
    }

    /**
     * Returns whether the stack of open elements is exactly the given path.
     */
    public final boolean matchPath(String... path) {
        // An empty stack matches nothing, and the path length must equal depth exactly, so neither
        // a prefix of the open path nor a deeper descendant matches.
        if (this.depth == 0) {
            return false;
        }
        int length = path.length;

        if (length != this.depth) {
            return false;
        }
        // Comparison runs from the deepest tag up, so paths with a different leaf fail on the
        // first check.
        for (int k = length - 1; k > -1; k--) {
            if (this.tagIds[k] != tagId(path[k])) {
                return false;
            }
        }
        return true;
    }

}
