/*
 * Changes how each body part from ByteLoader's execute is handled: the part is parsed as XML into
 * a PlistHandler with the shared CacheManager and the request's level, instead of being queued
 * with message 3. Afterwards the request's stream list is cleared and bitmap reset under the
 * request's lock, and the part stream is closed.
 */
package app.image2;

import app.core.CacheManager;
import app.core.PlistHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlLoader extends ByteLoader {
	public XmlLoader(String name, LoadTask task){
		super(task);
	}
	
	@Override
	public void handlePart(InputStream partStream) {
        // Because super.handlePart is not called, no what 3 message is posted for a part.
        CacheManager cache = CacheManager.getInstance();
        int level = request.level;

        SAXParserFactory fac = SAXParserFactory.newInstance();
        // external entities are not resolved; parsers without these features keep their defaults
        try {
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException pce) {
        } catch (SAXException se) {
        }
        SAXParser xsp = null;
        try {
            // If no parser can be built, the part is not parsed but is still cleared and closed
            // below.
            xsp = fac.newSAXParser();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        }
        PlistHandler handler;

        if (xsp != null) {
            try {
                handler = new PlistHandler(cache, level);
                xsp.parse(new InputSource(partStream), handler);
            } catch (SAXException se) {
                se.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        // Locking on the request keeps the clearing in step with other code that synchronizes on
        // the same task.
        synchronized (request) {
            ArrayList<InputStream> streams = request.streams;
            if (streams != null) {
                streams.clear();
            }
            request.bitmap = null;
        }

        try {
            partStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
